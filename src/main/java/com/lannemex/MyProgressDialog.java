/*
 * Is a ProgressDialog with only the plain context constructor.
 */
package com.lannemex;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}
}
