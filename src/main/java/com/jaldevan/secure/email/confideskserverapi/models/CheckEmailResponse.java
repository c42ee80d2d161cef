/*
 * Holds the server's answer to an email address check: a numeric result code, whether the address
 * is external, the address itself, an optional suggested address and a public key, all set through
 * setters.
 */
package com.jaldevan.secure.email.confideskserverapi.models;

import com.jaldevan.secure.email.confideskserverapi.CObject;

public class CheckEmailResponse implements CObject {

    private static final long serialVersionUID = 1L;

    private int result;
    private boolean external;
    private String email;
    private String emailSuggest;
    private String publicKey;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailSuggest() {
        return emailSuggest;
    }

    public void setEmailSuggest(String emailSuggest) {
        this.emailSuggest = emailSuggest;
    }

    /**
     * True only when a suggestion is present, not empty and not the literal four-letter text
     * "null", which counts the same as no suggestion.
     */
    public boolean isHasSuggestion() {
        return emailSuggest != null && !emailSuggest.isEmpty() && !"null".equals(emailSuggest);
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
