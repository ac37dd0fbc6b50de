/*
 * Holds the app's own permission names as string constants, nested under a permission class.
 */
package com.lannemex;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String MAPS_RECEIVE = "com.lannemex.permission.MAPS_RECEIVE";
		public static final java.lang.String C2D_MESSAGE = "com.lannemex.permission.C2D_MESSAGE";

	}
}
