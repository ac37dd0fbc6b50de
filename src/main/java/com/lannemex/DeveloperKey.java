/*
 * Holds one key string as a public constant, reached through the class name.
 */
package com.lannemex;

public class DeveloperKey {
	
	public static final String DEVELOPER_KEY = "YOUR_API_KEY";
}
