/*
 * Constants for push registration and message broadcasts: the sender id, the server registration
 * URL, the log tag, the broadcast action and the extra key.
 */
package com.lannemex;

public class Config {
 
    // Google Project Number
    static final String GOOGLE_SENDER_ID = "YOUR_SENDER_ID";
    static final String YOUR_SERVER_URL ="https://api.tiendas-demo.example/gcm_server_files/register_cata.php";
    static final String TAG = "lannemex";
    static final String DISPLAY_MESSAGE_ACTION = "com.lannemex.DISPLAY_MESSAGE";

	static final String EXTRA_MESSAGE = "message";
 
}
