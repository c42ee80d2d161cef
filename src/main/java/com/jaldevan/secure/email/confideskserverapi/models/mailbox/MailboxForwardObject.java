/*
 * Carries the data for forwarding a message: subject, body, attachment list and the sending alias
 * id. All are set in the constructor and only the alias id can change later; the list is stored as
 * passed.
 */
package com.jaldevan.secure.email.confideskserverapi.models.mailbox;

import com.jaldevan.secure.email.confideskserverapi.CObject;

import java.util.List;

public class MailboxForwardObject implements CObject {


    /**
     * Set through the constructor and replaceable with setAliasId.
     */
    private long aliasId;
    private String subject;
    private String body;
    private List<MessageAttachment> attachments;

    public MailboxForwardObject(String subject, String body, List<MessageAttachment> attachments, long aliasId) {
        this.subject = subject;
        this.body = body;
        this.attachments = attachments;
        this.aliasId = aliasId;

    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public List<MessageAttachment> getAttachments() {
        return attachments;
    }

    public long getAliasId() {
        return aliasId;
    }

    public void setAliasId(long aliasId) {
        this.aliasId = aliasId;
    }
}
