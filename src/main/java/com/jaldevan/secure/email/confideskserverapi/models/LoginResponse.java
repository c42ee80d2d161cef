/*
 * Holds the fields of a login reply as a plain bean filled through setters, with no parsing or
 * validation of its own. The nested AuthType class turns textual authentication types into int
 * codes 0 to 5, and any unknown text becomes NO. Fields stay at Java defaults (null, 0) until a
 * setter runs, so readers must tolerate missing values.
 */
package com.jaldevan.secure.email.confideskserverapi.models;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.collections.CseAliasCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.ImageCollection;

import java.util.List;

public class LoginResponse implements CObject{
	
	/**
	 * Starts at 0, which equals AuthType.YES, until setAuthenticate is called.
	 */
	private int authenticate;
	public int getAuthenticate() {
		return authenticate;
	}

	public void setAuthenticate(int authenticate) {
		this.authenticate = authenticate;
	}

	private Settings settings;
    private String[] messages;
	private ImageCollection images;
    private String token;
    private long sessionLifetime;
	private CseAliasCollection cseAliases;
    private List<String> cseEncrypted;
    private String publicKey;
    private String sessionPublicKey;
    /**
     * Defaults to 0 until setUid runs.
     */
    private int uid;

    /**
     * Names the int codes YES=0 through DECRYPT=5. They are plain int constants rather than an
     * enum, so nothing stops other int values from being stored where these are expected.
     */
    public static final class AuthType{
        public static final int YES=0;
        public static final int NO=1;
        public static final int SMS=2;
        public static final int IMAGE=3;
        public static final int SMS_IMAGE=4;
        public static final int DECRYPT=5;

        /**
         * The private constructor blocks instantiation of a holder that has only constants and a
         * static method.
         */
        private AuthType(){}

        /**
         * Matching is exact and case-sensitive, so "Yes" or "image" fall through to NO. A null
         * argument throws NullPointerException from the string switch.
         */
        public static int parse(String type){
            switch (type){
                case "yes":
                    return YES;
                case "no":
                    return NO;
                case "sms":
                    return SMS;
                // The accepted text is the plural "images", yet it maps to the constant IMAGE.
                case "images":
                    return IMAGE;
                case "sms_image":
                    return SMS_IMAGE;
                case "decrypt":
                    return DECRYPT;
                default:
                    // unknown types are treated as NO
                    return NO;
            }
        }
    }

	public Settings getSettings() {
		return settings;
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}
	
	public String[] getMessages() {
		return messages;
	}
	
	public void setMessages(String[] messages) {
		this.messages = messages;
	}	
	
	public ImageCollection getImages() {
		return images;
	}
	
	public void setImages(ImageCollection images) {
		this.images = images;
	}

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getSessionLifetime() { return sessionLifetime; }

    public void setSessionLifetime(long sessionLifetime) {
        this.sessionLifetime = sessionLifetime;
    }

    public CseAliasCollection getCseAliases() {
        return cseAliases;
    }

    public void setCseAliases(CseAliasCollection cseAliases) {
        this.cseAliases = cseAliases;
    }

    public List<String> getCseEncrypted() {
        return cseEncrypted;
    }

    public void setCseEncrypted(List<String> cseEncrypted) {
        this.cseEncrypted = cseEncrypted;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getSessionPublicKey() {
        return sessionPublicKey;
    }

    public void setSessionPublicKey(String sessionPublicKey) {
        this.sessionPublicKey = sessionPublicKey;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
