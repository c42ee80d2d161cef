/*
 * Models mail account settings exchanged with a server as JSON. The static parse method reads a
 * JSONObject, normalizes missing or literal "null" text, and fills a new instance through its
 * setters. getParams goes the other way: getJsonParams builds a JSON object from a subset of the
 * fields plus a caller-supplied token, and getParams wraps it as one form field. The nested
 * EmailAlias type is parsed from the "aliases" array, and getAliasById looks aliases up by id.
 */
package com.jaldevan.secure.email.confideskserverapi.models;

import android.util.Log;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.core.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailSettings implements CObject {

    /**
     * The constructor sets this to an empty list, but setAliases also accepts null, which is why
     * getAliasById checks for null.
     */
    private List<EmailAlias> aliases;
    private boolean autoReply;
    private long defaultSignatureId;
    private long defaultAliasId;
    private String primaryEmailAddress;
    private boolean emailNotification;
    private String locale;
    private List<Locale> locales;
    private String senderName;
    private boolean allowEmbedImages;
    private boolean allowMailLookup;
    private boolean mobileNotification;
    private String autoreplyMessage;
    private int timeout;
    private boolean autosaveEmails;
    private boolean mobileNotificationEnable;

    public MailSettings(){
        aliases = new ArrayList<>();
    }

    public boolean isAutoReply() {
        return autoReply;
    }

    public void setAutoReply(boolean autoReply) {
        this.autoReply = autoReply;
    }

    public long getDefaultSignatureId() {
        return defaultSignatureId;
    }

    public void setDefaultSignatureId(long defaultSignatureId) {
        this.defaultSignatureId = defaultSignatureId;
    }

    public String getPrimaryEmailAddress() {
        return primaryEmailAddress;
    }

    public void setPrimaryEmailAddress(String primaryEmailAddress) {
        this.primaryEmailAddress = primaryEmailAddress;
    }

    public List<EmailAlias> getAliases() {
        return aliases;
    }

    /**
     * Scans the list linearly and returns the first alias whose id matches, so duplicate ids
     * resolve to the earliest entry. It returns null when the list is null or nothing matches, for
     * example id 7 against aliases with ids 3 and 5.
     */
    public EmailAlias getAliasById(long id) {
        if (aliases != null) {
            for (EmailAlias alias : aliases) {
                if (alias.getId() == id) return alias;
            }
        }
        return null;
    }

    public void setAliases(List<EmailAlias> aliases) {
        this.aliases = aliases;
    }

    public long getDefaultAliasId() {
        return defaultAliasId;
    }

    public void setDefaultAliasId(long defaultAliasId) {
        this.defaultAliasId = defaultAliasId;
    }

    public boolean isEmailNotification() {
        return emailNotification;
    }

    public void setEmailNotification(boolean emailNotification) {
        this.emailNotification = emailNotification;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public List<Locale> getLocales() {
        return locales;
    }

    public void setLocales(List<Locale> locales) {
        this.locales = locales;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public boolean isAllowEmbedImages() {
        return allowEmbedImages;
    }

    public void setAllowEmbedImages(boolean allowEmbedImages) {
        this.allowEmbedImages = allowEmbedImages;
    }

    public boolean isAllowMailLookup() {
        return allowMailLookup;
    }

    public void setAllowMailLookup(boolean allowMailLookup) {
        this.allowMailLookup = allowMailLookup;
    }

    public boolean isMobileNotification() {
        return mobileNotification;
    }

    public void setMobileNotification(boolean mobileNotification) {
        this.mobileNotification = mobileNotification;
    }

    public String getAutoreplyMessage() {
        return autoreplyMessage;
    }

    public void setAutoreplyMessage(String autoreplyMessage) {
        this.autoreplyMessage = autoreplyMessage;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isAutosaveEmails() {
        return autosaveEmails;
    }

    public void setAutosaveEmails(boolean autosaveEmails) {
        this.autosaveEmails = autosaveEmails;
    }

    /**
     * Only "aliases" and "default_alias_id" are mandatory: getJSONArray and getLong throw
     * JSONException when they are missing or of the wrong type, which aborts the whole parse.
     * Every other key falls back to false, 0 or "" through the opt readers.
     */
    public static MailSettings parse(JSONObject object) throws JSONException {
        MailSettings ms = new MailSettings();

        boolean autoReply = object.optBoolean("autoreply");
        long defaultSignatureId = object.optLong("default_signature_id");
        String primaryEmailAddress = object.optString("primary_email_address");
        // Each element must be a JSON object, or getJSONObject inside parseEmailAliases throws.
        List<EmailAlias> emailAliases = parseEmailAliases(object.getJSONArray("aliases"));
        long defaultAliasId =  object.getLong("default_alias_id");
        boolean emailNotification = JsonHelper.getBooleanFromInt(object , "email_notification");
        String locale = object.optString("locale");
        // optJSONArray returns null when the key is absent, and parseLocales turns that into an
        // empty list.
        List<Locale> locales = parseLocales(object.optJSONArray("locales"));
        String senderName = object.optString("sender_name");
        // optString can yield the literal text "null" for a JSON null, so that text is replaced
        // with "" to keep it out of the sender name.
        senderName = senderName==null || senderName.equals("null")  ? "" : senderName;
        boolean allowEmbedImages = JsonHelper.getBooleanFromInt(object , "allow_embed_images");
        boolean allowMailLookup = JsonHelper.getBooleanFromInt(object , "allow_mail_lookup");
        boolean mobileNotification = JsonHelper.getBooleanFromInt(object , "mobile_notification");
        // This key is read as a JSON boolean with optBoolean, while the similarly named
        // "mobile_notification" goes through JsonHelper like the other integer-style flags.
        boolean mobileNotificationEnable = object.optBoolean("mobile_notification_enabled");
        String autoReplyMessage = object.optString("autoreply_message");
        autoReplyMessage = autoReplyMessage==null || autoReplyMessage.equals("null")  ? "" : autoReplyMessage;
        int timeout = object.optInt("timeout");
        boolean autosaveEmails = JsonHelper.getBooleanFromInt(object , "autosave_emails");

        // All setters run only after every read has succeeded, so a JSONException never leaves a
        // partly filled instance visible to the caller.
        ms.setAutoReply(autoReply);
        ms.setDefaultSignatureId(defaultSignatureId);
        ms.setPrimaryEmailAddress(primaryEmailAddress);
        ms.setAliases(emailAliases);
        ms.setDefaultAliasId(defaultAliasId);
        ms.setEmailNotification(emailNotification);
        ms.setLocale(locale);
        ms.setLocales(locales);
        ms.setSenderName(senderName);
        ms.setAllowEmbedImages(allowEmbedImages);
        ms.setAllowMailLookup(allowMailLookup);
        ms.setMobileNotification(mobileNotification);
        ms.setMobileNotificationEnable(mobileNotificationEnable);
        ms.setAutoreplyMessage(autoReplyMessage);
        ms.setTimeout(timeout);
        ms.setAutosaveEmails(autosaveEmails);

        return ms;
    }

    /**
     * Sends the whole settings object as one "json_params" form field. If getJsonParams throws,
     * the error is logged and the field carries the empty object "{}" instead of failing the call.
     */
    public List<NameValuePair> getParams(String token) {
        List<NameValuePair> params = new ArrayList<>();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams = getJsonParams(token);
        } catch (JSONException ex) {
            Log.e("JALDEVAN_DEBUG", ex.getMessage());
        }

        params.add(new BasicNameValuePair("json_params", jsonParams.toString()));

        return params;
    }

    /**
     * Booleans go out as ints, e.g. emailNotification true becomes 1 and false becomes 0, except
     * "autoreply", which is put as a JSON boolean. Aliases, default ids, primary address, locales
     * and mobileNotificationEnable are not sent. A null locale, sender name or message makes
     * JSONObject.put drop that key rather than write null.
     */
    private JSONObject getJsonParams(String token) throws  JSONException {
        JSONObject params = new JSONObject();

        int emailNotification = this.emailNotification ? 1 : 0;
        int mobileNotification = this.mobileNotification ? 1 : 0;
        int allowEmbedImages = this.allowEmbedImages ? 1 : 0;
        int allowMailLookup = this.allowMailLookup ? 1 : 0;
        int autosaveEmails = this.autosaveEmails ? 1 : 0;

        params.put("email_notification", emailNotification);
        params.put("mobile_notification", mobileNotification);
        params.put("locale", this.locale);
        params.put("allow_embed_images", allowEmbedImages);
        params.put("allow_mail_lookup", allowMailLookup);
        params.put("autosave_emails", autosaveEmails);
        params.put("timeout", this.timeout);

        params.put("sender_name", this.senderName);
        params.put("autoreply", this.autoReply);
        params.put("autoreply_message", this.autoreplyMessage);
        params.put("token", token);

        return params;
    }


    /**
     * A null array gives an empty list rather than null, so getLocales is non-null after parse.
     */
    private static List<Locale> parseLocales(JSONArray array) throws JSONException {
        List<Locale> locales = new ArrayList<>();
        if(array!=null){
            for(int i = 0 ; i < array.length(); i++){
                locales.add(Locale.parse(array.getJSONObject(i)));
            }
        }
        return locales;
    }

    /**
     * The array is never null here because parse obtains it with getJSONArray, which throws
     * instead of returning null.
     */
    private static List<EmailAlias> parseEmailAliases(JSONArray array) throws JSONException {
        List<EmailAlias> list = new ArrayList<>();

        for(int i = 0 ; i<array.length(); i++){
            list.add(EmailAlias.parse(array.getJSONObject(i)));
        }

        return list;
    }

    public boolean isMobileNotificationEnable() {
        return mobileNotificationEnable;
    }

    public void setMobileNotificationEnable(boolean mobileNotificationEnable) {
        this.mobileNotificationEnable = mobileNotificationEnable;
    }

    /**
     * One sender alias, immutable in shape but with setters for every field; created mainly by its
     * static parse method.
     */
    public static class EmailAlias implements CObject {
        private long id;
        private String name;
        private String senderName;
        private boolean confirmed;
        private long signatureId;

        public EmailAlias(long id, String name, boolean confirmed, String senderName, long signatureId){
            this.id = id;
            this.name = name;
            this.confirmed = confirmed;
            this.senderName = senderName;
            this.signatureId = signatureId;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isConfirmed() {
            return confirmed;
        }

        public void setConfirmed(boolean confirmed) {
            this.confirmed = confirmed;
        }

        public String getSenderName() {
            return senderName;
        }

        public void setSenderName(String senderName) {
            this.senderName = senderName;
        }

        public long getSignatureId() {
            return signatureId;
        }

        public void setSignatureId(long signatureId) {
            this.signatureId = signatureId;
        }

        /**
         * Returns the alias name, so anything that renders an alias through toString shows the
         * name, or null if it was never set.
         */
        @Override
        public String toString() {
            return name;
        }

        /**
         * Missing keys default to 0, "" and false. The signature is a nested object, and only its
         * id is kept: {"id":4,"signature":{"id":9}} gives signatureId 9, while a missing
         * "signature" gives 0.
         */
        public static EmailAlias parse(JSONObject object) throws JSONException {
            long id = object.optLong("id");
            String name = object.optString("name");
            String senderName = object.optString("sender_name");
            boolean confirmed = object.optBoolean("is_confirmed");
            JSONObject signatureObject = object.optJSONObject("signature");
            long signatureId = signatureObject != null ?  signatureObject.optLong("id") : 0L;

            return new EmailAlias(id, name, confirmed, senderName, signatureId);
        }
    }
}
