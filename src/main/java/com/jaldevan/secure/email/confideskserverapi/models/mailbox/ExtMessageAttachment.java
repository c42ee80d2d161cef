package com.jaldevan.secure.email.confideskserverapi.models.mailbox;

/**
 * An attachment extracted from a MIME message into a local file.
 */
public class ExtMessageAttachment extends MessageAttachment {

    private static final long serialVersionUID = 1L;

    private String localPath;

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
