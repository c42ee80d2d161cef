/*
 * Carries the outcome of an operation: a result flag, messages, an optional file description and a
 * shared token and key, all set through the constructor. Only the shared token and key can be
 * changed afterwards through setters. getFullMessage joins the messages for display.
 */
package com.jaldevan.secure.email.confideskserverapi.models;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObjectInfo;
import com.jaldevan.secure.email.core.StringConstants;

import java.util.List;

public class Success implements CObject {
	private boolean result;
    private StorageObjectInfo file;
    private List<String> messages;
    private String sharedToken;
    private String sharedKey;

    /**
     * The token and key arguments are stored as sharedToken and sharedKey, while file may be null
     * when no file is involved.
     */
    public Success(boolean result, List<String> messages, StorageObjectInfo file, String token, String key){
		this.result =result;
        this.messages=messages;
        this.file = file;
        sharedToken = token;
        sharedKey = key;
	}
	 
	public boolean getResult() {
		return result;
	}
	
	public List<String> getMessages() {
		return messages;
	}

    /**
     * Adds CRLF after each message, the last one included: ["ok"] gives "ok"+CRLF, and an empty
     * list gives "". A null list throws NullPointerException in the loop.
     */
    public String getFullMessage(){
        StringBuilder fullMessage = new StringBuilder();
        for(String message : messages){
            fullMessage.append(message).append(StringConstants.CRLF);
        }
        return fullMessage.toString();
    }

    public StorageObjectInfo getFile() {
        return file;
    }

    public String getSharedToken() {
        return sharedToken;
    }

    public void setSharedToken(String sharedToken) {
        this.sharedToken = sharedToken;
    }

    public String getSharedKey() {
        return sharedKey;
    }

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }
}
