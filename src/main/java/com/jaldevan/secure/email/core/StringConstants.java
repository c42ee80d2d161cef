/*
 * Non-instantiable holder of shared string and character constants; the dot and slash strings are
 * derived from their character forms.
 */
package com.jaldevan.secure.email.core;

public final class StringConstants {

	public static final String EMPTY = "";

	public static final Character CRLF = '\n';

	public static final Character DOT_CHAR = '.';

	public static final String DOT_STRING = DOT_CHAR.toString();

	public static final Character SLASH_CHAR = '/';

	public static final String SLASH_STRING = SLASH_CHAR.toString();
	
	private  StringConstants(){

	}
}
