/*
 * Non-instantiable holder of string keys and a preferences name for stored app settings.
 */
package com.jaldevan.secure.email.core;

public final class PreferencesTags {

	private PreferencesTags(){
		
	}
	public static final String TAG_LAST_KEY_PATH = "last_key_path"; 
	
	public static final String APP_PREFERENCES = "jaldevan_app_preferences";

	public static final String TAG_SERVER_URL = "server_url";
}
