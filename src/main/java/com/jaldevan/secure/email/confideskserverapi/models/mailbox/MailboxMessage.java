/*
 * Holds one entry of a mailbox message list: ids, sender and recipient text, subject, source type,
 * parent folder id, creation time and the important, read and attachment flags. Every field is set
 * through a setter and starts at null, 0 or false. getCreatedAtFormatted turns the stored seconds
 * into short display text with DateUtils and DateFormat in the default locale.
 */
package com.jaldevan.secure.email.confideskserverapi.models.mailbox;

import android.text.format.DateUtils;

import com.jaldevan.secure.email.confideskserverapi.CObject;

import java.text.DateFormat;
import java.util.Date;

public class MailboxMessage implements CObject {

    private static final long serialVersionUID = 1L;

    private String id;
    private String from;
    private String to;
    private String subject;
    private String sourceType;
    private String parentFolderId;
    private long createdAt;
    private boolean important;
    private boolean read;
    private boolean hasAttachments;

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

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(String parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    /** Seconds since the epoch. */
    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /** The time of day for a message of today, otherwise its date. */
    public String getCreatedAtFormatted() {
        // Date and DateUtils work in milliseconds, so the seconds are scaled by 1000; e.g.
        // 1,700,000,000 becomes 1,700,000,000,000.
        long millis = createdAt * 1000L;
        // isToday compares calendar days in the device's time zone, so a message from late
        // yesterday shows its date rather than its time.
        DateFormat format = DateUtils.isToday(millis)
                ? DateFormat.getTimeInstance(DateFormat.SHORT)
                : DateFormat.getDateInstance(DateFormat.SHORT);
        // A new formatter is made on each call, so none is shared between threads.
        return format.format(new Date(millis));
    }

    public boolean isImportant() {
        return important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }
}
