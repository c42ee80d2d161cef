/*
 * Carries the data for a reply: subject, body, recipient list and the sending alias id, all set in
 * the constructor and each replaceable through its setter.
 */
package com.jaldevan.secure.email.confideskserverapi.models.mailbox;

import com.jaldevan.secure.email.confideskserverapi.CObject;

import java.util.ArrayList;
import java.util.List;

public class MailboxReplyObject implements CObject {

    private String subject;
    private String body;
    private List<MessageRecipient> recipients;
    private long aliasId;

    public MailboxReplyObject(String subject, String body, List<MessageRecipient> recipients, long aliasId) {
        this.subject = subject;
        this.body = body;
        this.recipients = recipients;
        this.aliasId = aliasId;

    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<MessageRecipient> getRecipients() {
        return recipients;
    }

    /**
     * Takes an ArrayList while the constructor and getter work with List, so callers holding
     * another List type must copy it into an ArrayList first.
     */
    public void setRecipients(ArrayList<MessageRecipient> recipients) {
        this.recipients = recipients;
    }

    public long getAliasId() {
        return aliasId;
    }

    public void setAliasId(long aliasId) {
        this.aliasId = aliasId;
    }
}
