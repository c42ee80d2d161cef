/*
 * Converts JSON replies from the mail and file-storage server into model objects: login results,
 * folder and message lists, message details, storage items, contacts, signatures and key lists.
 * Each public parse method takes the part of a reply it knows, walks its arrays, and hands each
 * element to a private per-item parser that reads named fields and fills a model through setters
 * or constructors. Required fields are read with get calls, so a missing or mistyped field throws
 * JSONException to the caller. Optional fields fall back to sentinels such as -1, Long.MIN_VALUE,
 * an empty string or an empty collection. Subject decryption reads the current user from the
 * CacheManager singleton and calls the EncryptionManager singleton.
 */
package com.jaldevan.secure.email.core;

import android.util.Log;
import android.util.Pair;

import com.jaldevan.secure.email.confideskserverapi.collections.CheckEmailResponseCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.ContactCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.CseAliasCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.DatacenterCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.GroupCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.ImageCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxFolderCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxFolderMessageCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.PublicKeyCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.SharedOwnerCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.SignatureCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;
import com.jaldevan.secure.email.confideskserverapi.models.CheckEmailResponse;
import com.jaldevan.secure.email.confideskserverapi.models.CseAlias;
import com.jaldevan.secure.email.confideskserverapi.models.Datacenter;
import com.jaldevan.secure.email.confideskserverapi.models.DownloadResponse;
import com.jaldevan.secure.email.confideskserverapi.models.Image;
import com.jaldevan.secure.email.confideskserverapi.models.LoginResponse;
import com.jaldevan.secure.email.confideskserverapi.models.MailSettings;
import com.jaldevan.secure.email.confideskserverapi.models.Settings;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Contact;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Group;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.PublicKey;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.SharedOwner;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObjectInfo;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.Body;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.BodyFactory;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxFolder;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxForwardObject;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessage;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessageData;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxReplyObject;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MessageAttachment;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MessageRecipient;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.Signature;
import com.jaldevan.secure.email.encryption.EncryptionManager;
import com.elralin.pgp.PGPException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Only static methods are offered, so the constructor is private and no instance is ever
     * created.
     */
    private JsonParser() {}

    /**
     * Reads the list from response.datacenters, so the datacenters array must sit inside a
     * "response" object rather than at the top level.
     */
    public static DatacenterCollection parseDatacenters(JSONObject jsonObject) throws JSONException {
        DatacenterCollection c = new DatacenterCollection();
        JSONArray array = jsonObject.getJSONObject("response").getJSONArray("datacenters");
        for (int i = 0; i < array.length(); i++)
            c.add(parseDatacenter(array.getJSONObject(i)));
        return c ;
    }
    private static Datacenter parseDatacenter(JSONObject jsonObject) throws JSONException {
        long id = jsonObject.getLong("id");
        String name = jsonObject.getString("name");
        String url = jsonObject.getString("url");
        return new Datacenter(id, name, url);
    }

    /**
     * Which optional parts are read depends on the parsed auth type. Settings are read only for
     * YES, and images only for IMAGE or SMS_IMAGE; otherwise each stays null. So a reply with
     * authenticate YES but no settings object throws, while an IMAGE reply without settings is
     * accepted.
     */
    public static LoginResponse parseLoginResponse(JSONObject object) throws JSONException {
        JSONObject response = object.getJSONObject("response");
        int auth_type = LoginResponse.AuthType.parse(response.getString("authenticate"));
        Settings settings = auth_type == LoginResponse.AuthType.YES ? parseSettings(response.getJSONObject("settings")) : null;
        // Messages stay null, not empty, when the key is absent, so callers must check for null.
        String[] messages = response.has("messages") ? JsonHelper.toStringArray(response.getJSONArray("messages")) : null;
        ImageCollection images = (auth_type == LoginResponse.AuthType.IMAGE || auth_type == LoginResponse.AuthType.SMS_IMAGE) ? parseImagesWithShuffle(response.getJSONArray("images")) : null;

        // The token is read from the outer object, not from "response". A non-YES result gets an
        // empty string and never looks for the key.
        String token = auth_type == LoginResponse.AuthType.YES ? object.getString("token") : "";
        // Long.MIN_VALUE marks that the reply had no "server" object at all. If "server" exists
        // but lacks the field, optLong gives 0 instead, so the two cases stay distinguishable.
        long session_lifetime = Long.MIN_VALUE;
        String session_public_key = "";
        JSONObject server = object.optJSONObject("server");
        if (server != null) {
            session_lifetime = server.optLong("session_lifetime");
            session_public_key = server.optString("session_public_key");
        }
        // Both CSE lists start empty rather than null, so callers can iterate them whether or not
        // the keys were sent.
        CseAliasCollection cse_aliases = new CseAliasCollection();
        if (response.has("new_cse_aliases"))
            cse_aliases = parseCseAliases(response.getJSONArray("new_cse_aliases"));
        List<String> cse_encrypted = new ArrayList<>();
        if (response.has("cse_encrypted"))
            cse_encrypted = JsonHelper.toStringList(response.getJSONArray("cse_encrypted"));

        String cse_public_key = JsonHelper.getStringPropertyValue(response, "cse_public_key");

        int userId = JsonHelper.getIntPropertyValue(response, "userId");

        LoginResponse res = new LoginResponse();
        res.setAuthenticate(auth_type);
        res.setSettings(settings);
        res.setMessages(messages);
        res.setImages(images);
        res.setToken(token);
        res.setSessionLifetime(session_lifetime);
        res.setSessionPublicKey(session_public_key);
        res.setCseAliases(cse_aliases);
        res.setCseEncrypted(cse_encrypted);
        res.setPublicKey(cse_public_key);
        res.setUid(userId);
        return res;
    }
    /**
     * Each array element is a plain string that becomes one CseAlias. A non-string element makes
     * getString throw.
     */
    private static CseAliasCollection parseCseAliases(JSONArray array) throws JSONException {
        CseAliasCollection c = new CseAliasCollection();
        for (int i = 0; i < array.length(); i++) {
            String s = array.getString(i);
            c.add(new CseAlias(s));
        }
        return c ;
    }
    /**
     * isNull is true both for a JSON null and for a missing key, so either case stores -1 as the
     * default signature id. The other three fields are required.
     */
    private static Settings parseSettings(JSONObject jsonObject) throws JSONException {
        Settings s = new Settings();
        s.setReadonly(jsonObject.getBoolean("is_readonly"));
        s.setHasSms(jsonObject.getBoolean("has_sms"));
        s.setRootFolder(jsonObject.getLong("root_folder"));
        s.setDefaultSignature(jsonObject.isNull("default_signature") ? -1L : jsonObject.getLong("default_signature"));
        return s;
    }
    /**
     * Shuffles the parsed images in place, so their order differs from the server's order and can
     * change on every login. The key kept with each image still identifies it.
     */
    private static ImageCollection parseImagesWithShuffle(JSONArray array) throws JSONException {
        ImageCollection c = parseImages(array);
        Collections.shuffle(c);
        return c;
    }
    private static ImageCollection parseImages(JSONArray jsonArray) throws JSONException {
        ImageCollection c = new ImageCollection();
        for (int i = 0; i < jsonArray.length(); i++)
            c.add(parseImage(jsonArray.getJSONObject(i)));
        return c;
    }
    /**
     * Each image pairs an integer key with its encoded image string, stored as given without
     * decoding.
     */
    private static Image parseImage(JSONObject jsonObject) throws JSONException {
        int key = jsonObject.getInt("key");
        String encoded = jsonObject.getString("image");
        return new Image(key, encoded);
    }

    /**
     * The success flag may come as a JSON boolean or as a string. getBoolean also accepts "true"
     * or "false", and any other value falls through to the string check, where only an exact "yes"
     * counts as true. For example "no" and "YES" both give false. A missing key throws from
     * getString in the catch block.
     */
    public static Success parseSuccess(JSONObject jsonObject) throws JSONException {

        boolean success;

        try {
            success = jsonObject.getBoolean("success");
        } catch (JSONException ex) {
            success = "yes".equals(jsonObject.getString("success"));
        }

        // Free messages come first, then the per-field validation errors from getAllErrors, in a
        // fixed field order.
        List<String> messages = JsonHelper.toStringList(jsonObject.optJSONArray("messages"));
        messages.addAll(getAllErrors(jsonObject));

        // A "file" object is optional. When present it is parsed with the same storage rules, so
        // it must have the fields parseStorageObjectInfo requires.
        JSONObject jsonStorageObjectInfo = jsonObject.optJSONObject("file");
        StorageObjectInfo info = jsonStorageObjectInfo != null
                ? parseStorageObjectInfo(jsonStorageObjectInfo)
                : null;

        String token = JsonHelper.getStringPropertyValue(jsonObject, "token");
        String key = JsonHelper.getStringPropertyValue(jsonObject, "key");
        return new Success(success, messages, info, token, key);
    }
    /**
     * Collects error strings listed under form field names, in this order: first name, last name,
     * login, password, confirmation, email, simple-password flag, agreement. Each key is read with
     * optJSONArray, so absent fields give null to the helper.
     */
    private static List<String> getAllErrors(JSONObject object) throws JSONException {
        List<String> l = new ArrayList<>();
        l.addAll(JsonHelper.toStringList(object.optJSONArray("firstName")));
        l.addAll(JsonHelper.toStringList(object.optJSONArray("lastName")));
        l.addAll(JsonHelper.toStringList(object.optJSONArray("login")));
        l.addAll(JsonHelper.toStringList(object.optJSONArray("password")));
        l.addAll(JsonHelper.toStringList(object.optJSONArray("passwordConfirm")));
        l.addAll(JsonHelper.toStringList(object.optJSONArray("email")));
        l.addAll(JsonHelper.toStringList(object.optJSONArray("use_simple_password")));
        l.addAll(JsonHelper.toStringList(object.optJSONArray("agree")));
        return l;
    }
    /**
     * Both "errors" and "redirect_url" are required. A reply missing either throws instead of
     * yielding a partial Error.
     */
    public static com.jaldevan.secure.email.confideskserverapi.models.Error parseError(JSONObject jsonObject) throws JSONException {
        String[] errors = JsonHelper.toStringArray(jsonObject.getJSONArray("errors"));
        String redirectUrl = jsonObject.getString("redirect_url");
        return new com.jaldevan.secure.email.confideskserverapi.models.Error(errors, redirectUrl);
    }

    /**
     * The parent id comes from the caller, not from the JSON. It is written both on the collection
     * and on every item, replacing whatever each item might have held.
     */
    public static StorageObjectCollection parseStorageObjects(int parentFolderId, JSONObject jsonObject) throws JSONException {
        StorageObjectCollection c = new StorageObjectCollection();
        c.setParentFolderId(parentFolderId);
        JSONArray array = jsonObject.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            StorageObject storageObject = parseStorageObject(array.getJSONObject(i));
            storageObject.setParentId(parentFolderId);
            c.add(storageObject);
        }
        return c;
    }
    /**
     * When "file_id" is present the item is a shared entry. Its own "id" becomes the share id and
     * "file_id" becomes the file id, as parseStorageObjectInfo also chooses. Without "file_id" the
     * share id is Integer.MIN_VALUE. Missing sharing lists become empty arrays rather than null.
     */
    public static StorageObject parseStorageObject(JSONObject jsonObject) throws JSONException {
        StorageObject o = new StorageObject();
        o.setInfo(parseStorageObjectInfo(jsonObject));
        o.setShareId(jsonObject.has("file_id") ? jsonObject.getLong("id") : Integer.MIN_VALUE);
        o.setSharedWith(jsonObject.has("shared_with") ? JsonHelper.toStringArray(jsonObject.getJSONArray("shared_with")) : new String[0]);
        o.setSharedIds(jsonObject.has("shared_ids") ? JsonHelper.toIntArray(jsonObject.getJSONArray("shared_ids")) : new int[0]);
        return o;
    }
    private static StorageObjectInfo parseStorageObjectInfo(JSONObject jsonObject) throws JSONException {
        StorageObjectInfo i = new StorageObjectInfo();
        // Picks the id key by whether "file_id" exists. For example {"id":7,"file_id":42} stores
        // 42 here, while the share id above gets 7.
        i.setId(jsonObject.getLong(!jsonObject.has("file_id") ? "id" : "file_id"));
        // Only the exact string "yes" marks a directory. A JSON boolean true would make getString
        // return "true" and so count as a file.
        i.setDir("yes".equals(jsonObject.getString("is_dir")));
        i.setMimeType(jsonObject.isNull("mime_type") ? "" : jsonObject.getString("mime_type"));
        i.setTitle(jsonObject.getString("title"));
        i.setShortSize(jsonObject.getString("short_size"));
        // A size of -1 means the byte size was not sent. The short size string is still required.
        i.setSize(jsonObject.has("size") ? jsonObject.getInt("size") : -1);
        i.setUpdatedAt(jsonObject.getLong("updated_at"));
        return i;
    }

    public static DownloadResponse parseDownloadResponse(JSONObject jsonObject) throws JSONException {
        DownloadResponse d = new DownloadResponse();
        d.setUrl(jsonObject.getString("url"));
        return d;
    }

    /**
     * Each folder is parsed on its own; nothing links parents to children here. The tree must be
     * built later from the parent ids.
     */
    public static MailboxFolderCollection parseMailboxFolders(JSONObject jsonObject) throws JSONException {
        JSONArray array = jsonObject.getJSONArray("folders");
        MailboxFolderCollection c = new MailboxFolderCollection();
        for (int i = 0; i < array.length(); i++)
            c.add(parseMailboxFolder(array.getJSONObject(i)));
        return c;
    }
    private static MailboxFolder parseMailboxFolder(JSONObject jsonObject) throws JSONException {
        MailboxFolder f = new MailboxFolder();
        f.setId(jsonObject.getString("id"));
        f.setName(jsonObject.getString("name"));
        f.setType(MailboxFolder.FolderType.parse(jsonObject.getString("type")));
        f.setTotalCount(jsonObject.getInt("total_count"));
        f.setUnreadCount(jsonObject.getInt("unread_count"));
        // Prefers "parent" when that key exists and only falls back to "parent_id" when it is
        // absent. Missing values are left to JsonHelper to handle.
        f.setParentId(jsonObject.has("parent") ? JsonHelper.getStringPropertyValue(jsonObject,"parent") : JsonHelper.getStringPropertyValue(jsonObject,"parent_id"));
        f.setExternal(jsonObject.getBoolean("is_external"));
        return f;
    }

    /**
     * The offset is recorded from the caller, not from the JSON, so the collection remembers which
     * page it holds. The counts describe the whole folder, not just this page.
     */
    public static MailboxFolderMessageCollection parseMailboxMessages(JSONObject jsonObject, String parentFolderId, int offset) throws JSONException {
        JSONArray array = jsonObject.getJSONArray("items");
        MailboxFolderMessageCollection c = new MailboxFolderMessageCollection();
        c.setParentFolderId(parentFolderId);
        c.setOffset(offset);
        c.setUnreadCount(jsonObject.getInt("unread_count"));
        c.setTotalCount(jsonObject.getInt("total_count"));
        for (int i = 0; i < array.length(); i++) {
            MailboxMessage m = parseMailboxMessage(array.getJSONObject(i));
            m.setParentFolderId(parentFolderId);
            c.add(m);
        }
        return c;
    }

    private static MailboxMessage parseMailboxMessage(JSONObject jsonObject) throws JSONException {
        MailboxMessage m = new MailboxMessage();
        m.setId(jsonObject.getString("id"));
        m.setFrom(jsonObject.getString("from"));
        m.setTo(jsonObject.getString("to"));
        m.setCreatedAt(jsonObject.getLong("created_at"));
        // For CSE users the subject is decrypted here. List entries therefore hold plain text
        // while message details keep the raw subject.
        m.setSubject(getMailboxMessageSubject(jsonObject));
        // The three flags are true only for the exact string "yes", case-sensitive, unlike
        // parseMessageData, which compares ignoring case.
        m.setImportant("yes".equals(jsonObject.getString("important")));
        m.setRead("yes".equals(jsonObject.getString("read")));
        m.setHasAttachments("yes".equals(jsonObject.getString("has_attachments")));
        m.setSourceType(jsonObject.getString("source_type"));
        return m;
    }
    private static String getMailboxMessageSubject(JSONObject object) throws JSONException {
        String subject = JsonHelper.getStringPropertyValue(object, "subject");

        // CacheManager must already hold a user when messages are parsed; the user is looked up on
        // every message.
        if (CacheManager.getInstance().getUser().isCseUser()) {
            subject = decryptGPG(subject);
        }

        return subject;
    }

    /**
     * Never throws: on an I/O or PGP failure it logs and returns the input unchanged. A subject
     * that cannot be decrypted is therefore shown as ciphertext rather than aborting the whole
     * list.
     */
    private static String decryptGPG(String encryptedMessage){
        String result = encryptedMessage;
        try {
            result = EncryptionManager.getInstance().getDecryptor().decryptString(encryptedMessage);
        } catch (IOException | PGPException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
        return result;
    }


    /**
     * cc and bcc are required here, and subject accepts null or a missing key as an empty string.
     * The body is handled before the recipients, so a body error from BodyFactory stops parsing
     * before any recipient is read.
     */
    public static MailboxMessageData parseMessageData(JSONObject jsonObject) throws JSONException, IOException, BigMessageException {
        MailboxMessageData d = new MailboxMessageData();
        d.setId(jsonObject.getString("id"));
        d.setFrom(jsonObject.getString("from"));
        d.setTo(jsonObject.getString("to"));
        d.setCc(jsonObject.getString("cc"));
        d.setBcc(jsonObject.getString("bcc"));
        // This raw subject is not decrypted, unlike the one in the message list.
        d.setSubject(jsonObject.isNull("subject") ? "" : jsonObject.getString("subject"));
        d.setCreatedAt(jsonObject.getLong("created_at"));
        d.setImportant("yes".equalsIgnoreCase(jsonObject.getString("important")));
        String body_text = JsonHelper.getStringPropertyValue(jsonObject, "body");
        String body_plain = JsonHelper.getStringPropertyValue(jsonObject, "body_plain");


        parseBodyAndAttachments(jsonObject, d, body_text, body_plain);
        JSONArray array = jsonObject.getJSONArray("recipients");
        d.setRecipients(parseMessageRecipients(array));
        return d;
    }

    private static void parseBodyAndAttachments(JSONObject jsonObject, MailboxMessageData mailboxMessageData, String body_text, String body_plain) throws JSONException, IOException, BigMessageException {
        // BodyFactory builds the body from the HTML and plain texts and may also find attachments
        // in them. A null second element means it found none of its own, so the server's
        // attachment list is used.
        Pair<Body,List<MessageAttachment>> bodyAndAttachments = BodyFactory.getBodyWithAttachments(body_text, body_plain);
        mailboxMessageData.setBody(bodyAndAttachments.first);

        List<MessageAttachment> attachments = bodyAndAttachments.second;
        if (attachments != null)
            mailboxMessageData.setAttachments(attachments);
        else {
            // The "attachments" array is required only on this path. A reply whose body supplies
            // attachments may omit it.
            JSONArray array = jsonObject.getJSONArray("attachments");
            mailboxMessageData.setAttachments(parseMessageAttachments(array));
        }
    }

    private static List<MessageAttachment> parseMessageAttachments(JSONArray jsonArray) throws JSONException {
        List<MessageAttachment> attachments = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++)
            attachments.add(parseMessageAttachment(jsonArray.getJSONObject(i)));
        return attachments;
    }
    /**
     * Attachment id, name and size are all required; size is read as an int.
     */
    private static MessageAttachment parseMessageAttachment(JSONObject jsonObject) throws JSONException {
        MessageAttachment a = new MessageAttachment();
        a.setId(jsonObject.getLong("id"));
        a.setName(jsonObject.getString("name"));
        a.setSize(jsonObject.getInt("size"));
        return a;
    }

    private static List<MessageRecipient> parseMessageRecipients(JSONArray array) throws JSONException {
        List<MessageRecipient> l = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            l.add(parseMessageRecipient(array.getJSONObject(i)));
        return l;
    }
    /**
     * A missing id becomes Long.MIN_VALUE. A present but non-numeric id makes optLong give 0. A
     * missing type gives an empty string to CopyTypes.parse.
     */
    private static MessageRecipient parseMessageRecipient(JSONObject jsonObject) throws JSONException {
        MessageRecipient m = new MessageRecipient();
        m.setId(jsonObject.has("id") ? jsonObject.optLong("id") : Long.MIN_VALUE);
        m.setEmail(jsonObject.getString("email"));
        m.setCopyType(MessageRecipient.CopyTypes.parse(jsonObject.optString("type")));
        // The external flag is required and must be a boolean or a "true"/"false" string; the
        // external method, phone and public key are optional.
        m.setExternal(jsonObject.getBoolean("is_external"));
        m.setExternalMethod(JsonHelper.getIntPropertyValue(jsonObject,"external_method"));
        m.setExternalPhone(JsonHelper.getStringPropertyValue(jsonObject,"external_phone"));
        m.setPublicKey(JsonHelper.getStringPropertyValue(jsonObject,"public_key"));
        return m;
    }

    /**
     * Takes a bare array, unlike the folder and message parsers that take the enclosing object.
     */
    public static CheckEmailResponseCollection parseCheckEmailResponses(JSONArray array) throws JSONException {
        CheckEmailResponseCollection c = new CheckEmailResponseCollection();
        for (int i = 0; i < array.length(); i++) {
            c.add(parseCheckEmailResponse(array.getJSONObject(i)));
        }
        return c;
    }
    private static CheckEmailResponse parseCheckEmailResponse(JSONObject jsonObject) throws JSONException {
        CheckEmailResponse c = new CheckEmailResponse();
        c.setResult(jsonObject.getInt("result"));
        c.setExternal(jsonObject.getBoolean("isExternal"));
        // The checked address comes from the field "str", not from an "email" key.
        c.setEmail(jsonObject.getString("str"));
        c.setEmailSuggest(JsonHelper.getStringPropertyValue(jsonObject,"emailSuggest"));
        c.setPublicKey(JsonHelper.getStringPropertyValue(jsonObject,"public_key"));
        return c;
    }

    public static SignatureCollection parseSignatures(JSONArray array) throws JSONException {
        SignatureCollection s = new SignatureCollection();
        for (int i = 0; i < array.length(); i++)
            s.add(parseSignature(array.getJSONObject(i)));
        return s;
    }
    private static Signature parseSignature(JSONObject jsonObject) throws JSONException {
        long id = jsonObject.getLong("id");
        String name = jsonObject.getString("name");
        String content = jsonObject.getString("content");
        // Required for every signature. Settings separately record a default signature id, so the
        // two may need to agree.
        boolean isDefault = jsonObject.getBoolean("is_default");
        return new Signature(id, name, content, isDefault);
    }

    /**
     * Parsing is left to MailSettings itself. This method only keeps every reply parser under one
     * entry point.
     */
    public static MailSettings parseMailSettings(JSONObject jsonObject) throws JSONException {
        return MailSettings.parse(jsonObject);
    }

    /**
     * Recipients come from "recipient_objects" and use the same rules as message recipients. The
     * "from" field must be numeric.
     */
    public static MailboxReplyObject parseMailboxReplyObject(JSONObject jsonObject) throws JSONException {
        String subject = jsonObject.getString("subject");
        String body = jsonObject.getString("body");
        List<MessageRecipient> recipients = parseMessageRecipients(jsonObject.getJSONArray("recipient_objects"));
        long from = jsonObject.getLong("from");
        return new MailboxReplyObject(subject, body, recipients, from);
    }

    /**
     * Attachments carried over to the forward use the same required fields as message attachments.
     */
    public static MailboxForwardObject parseMailboxForwardObject(JSONObject jsonObject) throws JSONException {
        String subject = jsonObject.getString("subject");
        String body = jsonObject.getString("body");
        List<MessageAttachment> attachments = parseMessageAttachments(jsonObject.getJSONArray("attachments"));
        long from = jsonObject.getLong("from");
        return new MailboxForwardObject(subject, body, attachments, from);
    }

    public static ContactCollection parseContacts(JSONArray array) throws JSONException {
        ContactCollection c = new ContactCollection();
        for (int i = 0; i < array.length(); i++)
            c.add(parseContact(array.getJSONObject(i)));
        return c;
    }
    /**
     * The name and groups array are required, while emails, phones and address parts are optional.
     * Keys are parsed last and only replace the contact's default key list when parsing returns a
     * collection.
     */
    private static Contact parseContact(JSONObject jsonObject) throws JSONException {
        Contact c = new Contact();
        long id = jsonObject.getLong("id");
        String name = jsonObject.getString("name");
        List<Long> groups = JsonHelper.toListLong(jsonObject.getJSONArray("groups"));
        String email1 = JsonHelper.getStringPropertyValue(jsonObject,"email1");
        String email2 = JsonHelper.getStringPropertyValue(jsonObject,"email2");
        String email3 = JsonHelper.getStringPropertyValue(jsonObject,"email3");
        String phone1 = JsonHelper.getStringPropertyValue(jsonObject,"phone1");
        String phone2 = JsonHelper.getStringPropertyValue(jsonObject,"phone2");
        String phone3 = JsonHelper.getStringPropertyValue(jsonObject,"phone3");
        String address = JsonHelper.getStringPropertyValue(jsonObject,"address");
        String city = JsonHelper.getStringPropertyValue(jsonObject,"city");
        String zip = JsonHelper.getStringPropertyValue(jsonObject,"zip");
        String country = JsonHelper.getStringPropertyValue(jsonObject,"country");
        c.setId(id);
        c.update(name, groups, email1, email2, email3, phone1, phone2, phone3, address, city, zip, country);
        // The contact id is passed so that every parsed key is tied to its owner.
        PublicKeyCollection publicKeyCollection = tryToParseContactKeys(jsonObject, id);
        if (publicKeyCollection != null)
            c.setPublicKeys(publicKeyCollection);
        return c;
    }

    public static GroupCollection parseGroups(JSONArray array) throws JSONException {
        GroupCollection c = new GroupCollection();
        for (int i = 0; i < array.length(); i++)
            c.add(parseGroup(array.getJSONObject(i)));
        return c;
    }
    private static Group parseGroup(JSONObject jsonObject) throws JSONException {
        long id = jsonObject.getLong("id");
        String name = jsonObject.getString("name");
        return new Group(id, name);
    }

    public static SharedOwnerCollection parseSharedOwners(JSONArray array) throws JSONException {
        SharedOwnerCollection c = new SharedOwnerCollection();
        for (int i = 0; i < array.length(); i++)
            c.add(parseSharedOwner(array.getJSONObject(i)));
        return c;
    }
    private static SharedOwner parseSharedOwner(JSONObject jsonObject) throws JSONException {
        long id = jsonObject.getLong("id");
        String owner = jsonObject.getString("owner");
        return new SharedOwner(id, owner);
    }

    /**
     * Every key in the list gets the same entry_id from the outer object. Keys are read from
     * "identifiers", not "keys".
     */
    public static PublicKeyCollection parsePublicKeys(JSONObject jsonObject) throws JSONException {
        long entryId = jsonObject.getLong("entry_id");
        JSONArray jsonArray = jsonObject.getJSONArray("identifiers");
        PublicKeyCollection c = new PublicKeyCollection();
        for (int i = 0; i < jsonArray.length(); i++)
            c.add(parsePublicKey(jsonArray.getJSONObject(i) , entryId));
        return c;
    }
    /**
     * Only the address (field "id") and the fingerprint are read. The key body is stored as an
     * empty string, so such a key carries no key material.
     */
    private static PublicKey parsePublicKey(JSONObject jsonObject, long entryId) throws JSONException {
        String email = JsonHelper.getStringPropertyValue(jsonObject,"id");
        String fingerprint = JsonHelper.getStringPropertyValue(jsonObject,"fingerprint");
        return new PublicKey(entryId, email, fingerprint, "");
    }

    /**
     * Accepts "keys" either as an object or as an array. It tries the object form first and falls
     * back to the array form on any JSONException. The fallback also runs when a key inside the
     * object is malformed, and then the array read fails as well. In that case, or when "keys" is
     * missing, null is returned and nothing is thrown.
     */
    private static PublicKeyCollection tryToParseContactKeys(JSONObject jsonObject, long contactId){
        PublicKeyCollection publicKeyCollection = null;
        try {
            publicKeyCollection = parseContactPublicKeys(jsonObject.getJSONObject("keys"), contactId);
        } catch (JSONException ex) {
            ex.printStackTrace();
            try {
                publicKeyCollection = parseContactPublicKeys(jsonObject.getJSONArray("keys"), contactId);
            } catch (JSONException ex1) {
                ex1.printStackTrace();
            }
        }
        return publicKeyCollection;
    }
    /**
     * Reads at most three slots, key1 to key3, each optional. A present slot must contain body, id
     * and fingerprint, or the whole object is rejected.
     */
    private static PublicKeyCollection parseContactPublicKeys(JSONObject jsonObject, long id) throws JSONException {
        PublicKeyCollection c = new PublicKeyCollection();
        if (jsonObject.has("key1"))
            c.add(parseContactPublicKey(jsonObject.getJSONObject("key1"), id));

        if (jsonObject.has("key2"))
            c.add(parseContactPublicKey(jsonObject.getJSONObject("key2"), id));

        if (jsonObject.has("key3"))
            c.add(parseContactPublicKey(jsonObject.getJSONObject("key3"), id));

        return c;
    }

    /**
     * Array entries go through parsePublicKey, so keys given this way keep no key body, only
     * address and fingerprint.
     */
    private static PublicKeyCollection parseContactPublicKeys(JSONArray jsonArray, long id) throws JSONException {
        PublicKeyCollection c = new PublicKeyCollection();
        for (int i = 0; i < jsonArray.length(); i++)
            c.add(parsePublicKey(jsonArray.getJSONObject(i), id));
        return c;
    }

    /**
     * Unlike parsePublicKey, this reads the armoured key text from "body" and requires all three
     * fields.
     */
    private static PublicKey parseContactPublicKey(JSONObject jsonObject, long id) throws JSONException {
        String pubkey = jsonObject.getString("body");
        String email = jsonObject.getString("id");
        String fingerprint = jsonObject.getString("fingerprint");
        return new PublicKey(id, email, fingerprint, pubkey);
    }

}
