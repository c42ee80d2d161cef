/*
 * Carries an immutable set of error messages and an optional redirect URL, and can join the
 * messages into one CRLF-separated text.
 */
package com.jaldevan.secure.email.confideskserverapi.models;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.core.StringConstants;

public class Error implements CObject{

	private final String[] messages;
    private final String redirectURL;
	
	/**
	 * Leaves redirectURL null, so callers must null-check getRedirectURL before using it.
	 */
	public Error(String[] messages){
		this.messages=messages;
        redirectURL=null;
	}

    public Error(String[] messages,String redirectUrl){
        this.messages=messages;
        this.redirectURL=redirectUrl;
    }
	
	public String[] getMessages() {
		return messages;
	}
    public String getRedirectURL() { return redirectURL; }

    /**
     * Appends CRLF after every message, the last included: {"a","b"} gives "a"+CRLF+"b"+CRLF, an
     * empty array gives "", and a null array throws NullPointerException.
     */
    public String getFullMessage(){
        StringBuilder fullMessage = new StringBuilder();
        for(String message : messages){
            fullMessage.append(message).append(StringConstants.CRLF);
        }
        return fullMessage.toString();
    }
}
