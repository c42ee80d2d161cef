/*
 * Holds the full content of one mail message: id, sender, to, cc and bcc text, subject, creation
 * time, the important flag, a Body with the text and lists of attachments and recipients. Fields
 * are set through setters; the two lists start empty, while body stays null until setBody. The id
 * is the key under which CacheManager caches the object and stores it in its database.
 */
package com.jaldevan.secure.email.confideskserverapi.models.mailbox;

import com.jaldevan.secure.email.confideskserverapi.CObject;

import java.util.ArrayList;
import java.util.List;

public class MailboxMessageData implements CObject {

    private static final long serialVersionUID = 1L;

    private String id;
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private long createdAt;
    private boolean important;
    private Body body;
    /**
     * The setters store the given list itself and the getters return the live list, so changes
     * made through either show here; setting null replaces the empty default with null.
     */
    private List<MessageAttachment> attachments = new ArrayList<>();
    private List<MessageRecipient> recipients = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isImportant() {
        return important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public List<MessageAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<MessageAttachment> attachments) {
        this.attachments = attachments;
    }

    public List<MessageRecipient> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<MessageRecipient> recipients) {
        this.recipients = recipients;
    }
}
