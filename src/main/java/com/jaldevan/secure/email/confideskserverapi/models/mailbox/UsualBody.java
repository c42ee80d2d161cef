/*
 * Implements Body by keeping the HTML and plain-text versions of a message body in two fields, set
 * in the constructor and replaced through the Body setters.
 */
package com.jaldevan.secure.email.confideskserverapi.models.mailbox;

public class UsualBody implements Body {

    private static final long serialVersionUID = 1L;

    private String html;
    private String plain;

    public UsualBody(String html, String plain) {
        this.html = html;
        this.plain = plain;
    }

    @Override
    public String getHtml() {
        return html;
    }

    @Override
    public void setHtml(String html) {
        this.html = html;
    }

    @Override
    public String getPlain() {
        return plain;
    }

    @Override
    public void setPlain(String plain) {
        this.plain = plain;
    }
}
