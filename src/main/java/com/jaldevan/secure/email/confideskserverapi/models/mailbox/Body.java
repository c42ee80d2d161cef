/*
 * Contract for a message body that carries an HTML form and a plain-text form, each read and
 * replaced through paired accessors.
 */
package com.jaldevan.secure.email.confideskserverapi.models.mailbox;

import com.jaldevan.secure.email.confideskserverapi.CObject;

public interface Body extends CObject {

    String getHtml();

    void setHtml(String html);

    String getPlain();

    void setPlain(String plain);
}
