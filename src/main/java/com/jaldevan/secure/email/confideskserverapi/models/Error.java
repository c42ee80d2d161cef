package com.jaldevan.secure.email.confideskserverapi.models;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.core.StringConstants;

public class Error implements CObject{

	private final String[] messages;
    private final String redirectURL;
	
	public Error(String[] mess){
		messages=mess;
        redirectURL=null;
	}

    public Error(String[] mess,String redirectUrl){
        messages=mess;
        this.redirectURL=redirectUrl;
    }
	
	public String[] getMessages() {
		return messages;
	}
    public String getRedirectURL() { return redirectURL; }

    public String getFullMessage(){
        StringBuilder smb = new StringBuilder();
        for(String message : messages){
            smb.append(message).append(StringConstants.CRLF);
        }
        return smb.toString();
    }
}
