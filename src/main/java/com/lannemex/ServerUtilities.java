/*
 * Registers a device's push registration id, together with a name and e-mail, with a GET to
 * CommonUtilities.SERVER_URL through JSONParser. The JSON reply is only logged; it is null when
 * the request failed. Nothing is retried or returned to the caller.
 */
package com.lannemex;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import android.content.Context;
import android.util.Log;

// Registra el dispositivo en el servidor de notificaciones push
public final class ServerUtilities {

	static void register(final Context context, String name, String email, final String regId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("regId", regId));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("email", email));
		JSONObject json = new JSONParser().makeHttpRequest(CommonUtilities.SERVER_URL, "GET", params);
		Log.i(CommonUtilities.TAG, "Registro en el servidor: " + json);
	}
}
