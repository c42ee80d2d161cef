/*
 * Holds a single URL value, read and written through its accessor pair.
 */
package com.jaldevan.secure.email.confideskserverapi.models;

import com.jaldevan.secure.email.confideskserverapi.CObject;

public class DownloadResponse implements CObject{

	String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
