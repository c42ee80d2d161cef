/*
 * Models one message recipient: address, copy type, external-delivery details, the chosen
 * encryption method code, passphrase, phone, public key and a linked contact. checked turns true
 * only through setExternal, marking that external status has been set.
 * getEncryptionMethodStringRes maps the method code to a display string resource, and setContact
 * replaces the address with the contact's selected email. CopyTypes and Methods hold the codes
 * used by these fields.
 */
package com.jaldevan.secure.email.confideskserverapi.models.mailbox;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Contact;

public class MessageRecipient implements CObject {

    private long id;
    private String email;
    /**
     * Holds a CopyTypes code: 1 To, 2 Cc, 3 Bcc.
     */
    private int copyType;
    private boolean external;
    private int externalMethod;
    private String externalPhone;
    /**
     * Starts as METHOD_NOT_CHOSEN so a new recipient reads as having no encryption method yet.
     */
    private String method = Methods.METHOD_NOT_CHOSEN;
    private String passphrase;
    private String phone;
    private String publicKey;
    /**
     * No setter exists; only setExternal sets this, and it never goes back to false.
     */
    private boolean checked = false;
    private Contact contact;

    public MessageRecipient() {
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getCopyType() {
        return copyType;
    }

    public void setCopyType(int copyType) {
        this.copyType = copyType;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
        // Any call, even with false, counts as external status having been set.
        checked = true;
    }

    public int getExternalMethod() {
        return externalMethod;
    }

    public void setExternalMethod(int externalMethod) {
        this.externalMethod = externalMethod;
    }

    public String getExternalPhone() {
        return externalPhone;
    }

    public void setExternalPhone(String externalPhone) {
        this.externalPhone = externalPhone;
    }

    public String getMethod() {
        return this.method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPassphrase() {
        return this.passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getEncryptionMethodStringRes() {

        // method must not be null, since a switch on a null String throws NullPointerException.
        switch (method) {
            case Methods.METHOD_CSE:
                return R.string.recipient_method_public_key;
            case Methods.METHOD_NOT_CHOSEN:
                return R.string.recipient_method_not_chosen;
            case Methods.METHOD_PASSPHRASE:
                return R.string.recipient_method_passphrase;
            case Methods.METHOD_SMS:
                return R.string.recipient_method_sms;
            case Methods.METHOD_UNENCRYPTED:
                return R.string.recipient_method_unencrypted;
        }
        // Unknown codes fall back to the public-key label, the same as METHOD_CSE; for example "7"
        // yields recipient_method_public_key.
        return R.string.recipient_method_public_key;
    }

    @Override
    public String toString() {
        return email;
    }

    public boolean isChecked() {
        return checked;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * contact must not be null; any email set earlier is overwritten by its selected email.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
        this.email = contact.getSelectedEmail();
    }


    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public static final class CopyTypes {

        public static final int To = 1;
        public static final int Cc = 2;
        public static final int Bcc = 3;

        private CopyTypes() {}

        public static int parse(String str) {
            // Case-insensitive: "to" gives 1 and "Cc" gives 2, while every other string, including
            // "BCC" and unknown values, gives 3 (Bcc).
            return str.equalsIgnoreCase("TO") ? To : (str.equalsIgnoreCase("CC") ? Cc : Bcc);

        }

    }

    /**
     * Method codes are compared as exact strings, so "0" through "3" must match what the server
     * sends.
     */
    public static final class Methods {
        public static final String METHOD_NOT_CHOSEN = "not_chosen";
        public static final String METHOD_CSE = "0";
        public static final String METHOD_UNENCRYPTED = "1";
        public static final String METHOD_PASSPHRASE = "2";
        public static final String METHOD_SMS = "3";

        private Methods() {}
    }
}
