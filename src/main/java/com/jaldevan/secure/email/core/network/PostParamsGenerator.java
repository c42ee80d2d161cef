/*
 * Builds the ordered lists of form name/value pairs that the app posts for each server command:
 * registration, login and verification, file storage, mailbox, contacts, signatures, aliases,
 * settings, groups, sharing, client-side keys and notification registration. Each static method
 * creates a fresh ArrayList, appends pairs in a fixed order and returns it, so the class keeps no
 * state and calls may come in any order. Numbers and flags are turned into strings here, and array
 * arguments become repeated keys ending in "[]", one pair per element in array order. Wherever a
 * csrf argument is taken, it is sent under the key "token".
 */
package com.jaldevan.secure.email.core.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostParamsGenerator {
    /**
     * Booleans are encoded as "1" or "0" rather than "true"/"false", so useSimplePassword=true
     * yields use_simple_password=1 and agree=false yields agree=0. Strings pass through unchanged,
     * including passwordConfirm, which is not compared with password here.
     */
    public static List<NameValuePair> getRegisterCommandParams(String datacenter, String firstName, String lastName, String login,
                                                                String password, String passwordConfirm, boolean useSimplePassword,
                                                                String email, boolean agree) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("datacenter", datacenter));
        nameValuePairs.add(new BasicNameValuePair("firstName", firstName));
        nameValuePairs.add(new BasicNameValuePair("lastName", lastName));
        nameValuePairs.add(new BasicNameValuePair("login", login));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("passwordConfirm", passwordConfirm));
        nameValuePairs.add(new BasicNameValuePair("use_simple_password", useSimplePassword ? "1" : "0"));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("agree", agree ? "1" : "0"));
        return nameValuePairs;
    }

    /**
     * Sends login and password as given, then adds a fixed long_session value that callers have no
     * parameter to change.
     */
    public static List<NameValuePair> getLoginCommandParams(String login, String password) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("login", login) );
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("long_session", "1"));  //Always checkbox
        return nameValuePairs;
    }

    /**
     * Only the login is posted; no password pair is added for this command.
     */
    public static List<NameValuePair> getCSELoginCommandParams(String login) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("login", login));
        return nameValuePairs;
    }

    /**
     * The selected button index is sent as decimal text, so 3 becomes image=3; no range check is
     * made here.
     */
    public static List<NameValuePair> getImageVerificationParams(int selectedButton) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("image", String.valueOf(selectedButton)));
        return nameValuePairs;
    }

    /**
     * The code is sent unchanged under codeSMS, with no trimming or format check.
     */
    public static List<NameValuePair> getSmsVerificationParams(String smsVerification) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("codeSMS", smsVerification));
        return nameValuePairs;
    }

    //SMS + Image
    public static List<NameValuePair> getSmsImageVerificationParams(int selectedButton, String smsVerification) {
        // Emits image before codeSMS, using the same keys and encodings as the two single-answer
        // builders above, so both answers travel in one post.
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("image", String.valueOf(selectedButton)));
        nameValuePairs.add(new BasicNameValuePair("codeSMS", smsVerification));
        return nameValuePairs;
    }

    /**
     * The given token is the only pair sent.
     */
    public static List<NameValuePair> getLogoutCommandParams(String token) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("token", token));
        return nameValuePairs;
    }

    /**
     * Lists a folder by sending its id under parent as decimal text.
     */
    public static List<NameValuePair> getFSListFileCommandParams(long id) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("parent", String.valueOf(id)));
        return nameValuePairs;
    }

    /**
     * Each file id becomes its own cb_list[] pair in array order, ahead of from, to and token. For
     * example, ids {5, 9} with destination 12 give cb_list[]=5, cb_list[]=9, from, to=12, token.
     * An empty array sends no cb_list[] pairs, and a null array throws NullPointerException in the
     * loop.
     */
    public static List<NameValuePair> getFSMoveCommandParams(long[] mFilesIds, String from, long destination, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        for (long id : mFilesIds) {
            nameValuePairs.add(new BasicNameValuePair("cb_list[]", String.valueOf(id)));
        }

        nameValuePairs.add(new BasicNameValuePair("from", from));
        nameValuePairs.add(new BasicNameValuePair("to", String.valueOf(destination)));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Uses the same cb_list[] layout as the move builder but adds no from pair; the target folder
     * id goes under to.
     */
    public static List<NameValuePair> getFSCopyCommandParams(long[] mFilesIds, long folderId, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        for (long id : mFilesIds) {
            nameValuePairs.add(new BasicNameValuePair("cb_list[]", String.valueOf(id)));
        }
        nameValuePairs.add(new BasicNameValuePair("to", String.valueOf(folderId)));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * fully is sent through String.valueOf(int), so any int the caller gives is sent, not only 0
     * or 1.
     */
    public static List<NameValuePair> getFSDeleteCommandParams(long[] mFilesIds, String from, String csrf, int fully) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        for (long id : mFilesIds) {
            nameValuePairs.add(new BasicNameValuePair("cb_list[]", String.valueOf(id)));
        }
        nameValuePairs.add(new BasicNameValuePair("from", from));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        nameValuePairs.add(new BasicNameValuePair("fully", String.valueOf(fully)));
        return nameValuePairs;
    }

    /**
     * The new folder name goes under title and its parent folder id under parent.
     */
    public static List<NameValuePair> getFSCreateDirCommandParams(String csrf, long folderId, String folderName) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        nameValuePairs.add(new BasicNameValuePair("parent", String.valueOf(folderId)));
        nameValuePairs.add(new BasicNameValuePair("title", folderName));
        return nameValuePairs;
    }

    /**
     * Renames by id; the new name is sent under title, the same key the create-folder builder
     * uses.
     */
    public static List<NameValuePair> getFSEditCommandParams(String csrf, long fileId, String newName) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(fileId)));
        nameValuePairs.add(new BasicNameValuePair("title", newName));
        return nameValuePairs;
    }

    /**
     * from is passed through as a string, while the file id is converted from long.
     */
    public static List<NameValuePair> getFSDownloadFileCommandParams(String csrf, long fileId, String from) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(fileId)));
        nameValuePairs.add(new BasicNameValuePair("from", from));
        return nameValuePairs;
    }

    /**
     * Chooses one of two targets and never sends both. A fileId of 0 or Long.MIN_VALUE is treated
     * as unset, so parentId is sent as parent. Any other value is sent as file_id and parentId is
     * dropped. For example, (t, 7, 0) gives token, parent=7, and (t, 7, 42) gives token,
     * file_id=42.
     */
    public static List<NameValuePair> getFSUploadFileCommandParams(String csrf, long parentId, long fileId) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        if (fileId == Long.MIN_VALUE || fileId == 0) {
            nameValuePairs.add(new BasicNameValuePair("parent", String.valueOf(parentId)));
        } else {
            nameValuePairs.add(new BasicNameValuePair("file_id", String.valueOf(fileId)));
        }
        return nameValuePairs;
    }

    /**
     * The same id key is used for files and folders.
     */
    public static List<NameValuePair> getFSFileOrDirInfoCommandParams(long id) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(id)));
        return nameValuePairs;
    }

    /**
     * Takes no input and always sends the fixed pair storage=summary.
     */
    public static List<NameValuePair> getFSInfoCommandParams() {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("storage", "summary"));
        return nameValuePairs;
    }

    /**
     * offset and limit are sent as decimal text, so 40 and 20 become offset=40 and limit=20.
     * Sorting is fixed to created_at with sort_ascending=no, and callers have no parameter to
     * change it.
     */
    public static List<NameValuePair> getMailboxFolderMailsParams(String folderId, String emailsFilter, int arrayOffset, int limit) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", folderId));
        nameValuePairs.add(new BasicNameValuePair("filter", emailsFilter));
        nameValuePairs.add(new BasicNameValuePair("offset", String.valueOf(arrayOffset)));
        nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        nameValuePairs.add(new BasicNameValuePair("sort_by", "created_at"));
        nameValuePairs.add(new BasicNameValuePair("sort_ascending", "no"));
        return nameValuePairs;
    }

    /**
     * Mailbox folder ids are strings, unlike the long ids of the file-storage builders, and are
     * passed through unchanged.
     */
    public static List<NameValuePair> getMailboxCreateFolderCommandParams(String folderName, String parentFolderId, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("name", folderName));
        nameValuePairs.add(new BasicNameValuePair("parent_id", parentFolderId));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Renames the folder given by id; the new name goes under name.
     */
    public static List<NameValuePair> getMailboxEditFolderCommandParams(String id, String folderName, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        nameValuePairs.add(new BasicNameValuePair("name", folderName));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    public static List<NameValuePair> getMailboxDeleteFolderCommandParams(String folderId, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", folderId));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Mail ids come first, then to and token. Unlike move and delete, no source folder is sent.
     */
    public static List<NameValuePair> getMailboxCopyToCommandParams(String[] mailIds, String folderDestinationId, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        for (String id : mailIds) {
            nameValuePairs.add(new BasicNameValuePair("cb_list[]", id));
        }
        nameValuePairs.add(new BasicNameValuePair("to", folderDestinationId));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Unlike the other list builders, token, from and to come first and the cb_list[] pairs
     * follow. Each mail id still yields one pair in array order.
     */
    public static List<NameValuePair> getMailboxMoveToCommandParams(String[] mailIds, String folderSourceId, String folderDestinationId, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        nameValuePairs.add(new BasicNameValuePair("from", folderSourceId));
        nameValuePairs.add(new BasicNameValuePair("to", folderDestinationId));
        for (String id : mailIds) {
            nameValuePairs.add(new BasicNameValuePair("cb_list[]", id));
        }
        return nameValuePairs;
    }

    /**
     * Uses the same id layout as copy, with the source folder under from instead of a destination.
     */
    public static List<NameValuePair> getMailboxDeleteMessagesCommandParams(String[] mailIds, String folderSourceId, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        for (String mailId : mailIds) {
            nameValuePairs.add(new BasicNameValuePair("cb_list[]", mailId));
        }
        nameValuePairs.add(new BasicNameValuePair("from", folderSourceId));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * important is sent as given, so 1 becomes imp=1; no 0/1 check is made.
     */
    public static List<NameValuePair> getMailboxChangeImportantCommandParams(String[] mailIds, int important, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        for (String mailId : mailIds) {
            nameValuePairs.add(new BasicNameValuePair("cb_list[]", mailId));
        }
        nameValuePairs.add(new BasicNameValuePair("imp", String.valueOf(important)));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * read is sent as decimal text, using the same cb_list[] layout as the importance builder.
     */
    public static List<NameValuePair> getMailboxChangeReadCommandParams(String[] mailIds, int read, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        for (String mailId : mailIds) {
            nameValuePairs.add(new BasicNameValuePair("cb_list[]", mailId));
        }
        nameValuePairs.add(new BasicNameValuePair("read", String.valueOf(read)));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * The boolean is mapped to 1 or 0 before conversion, so true gives mark_read=1 rather than
     * mark_read=true.
     */
    public static List<NameValuePair> getMailboxViewEmailCommandParams(String id, boolean mark_read) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", id));
        nameValuePairs.add(new BasicNameValuePair("mark_read", String.valueOf(mark_read ? 1 : 0)));
        return nameValuePairs;
    }

    /**
     * Sends only the address under email.
     */
    public static List<NameValuePair> getCheckExternalMailStatusCommandParams(String email) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("email", email));
        return nameValuePairs;
    }

    /**
     * Builds a message send or draft save. Pairs go in this order: from, subject, body, the
     * optional signature, token, one attachments[] per id, five pairs per recipient, then send and
     * save. The recipient loop runs over recipientEmails.length and reads displayContactTypes,
     * copyTypes, messagesPasswords and recipientPhones at the same index. Each of those arrays
     * must therefore be at least that long, or an ArrayIndexOutOfBoundsException is thrown; extra
     * entries are ignored.
     */
    public static List<NameValuePair> getCreateMailOrEditDraftCommandParams(long fromAlias, String subject, String body,
                                                                            long signature, String csrf, long[] attachid, String[] recipientEmails,
                                                                            String[] displayContactTypes, int[] copyTypes,
                                                                            String[] messagesPasswords, String[] recipientPhones,
                                                                            String sendParameter, String saveParameter) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("from", String.valueOf(fromAlias)));
        nameValuePairs.add(new BasicNameValuePair("subject", subject));
        nameValuePairs.add(new BasicNameValuePair("body", body));
        // A signature id of 0 or below leaves the signature key out of the post entirely.
        if (signature > 0) {
            nameValuePairs.add(new BasicNameValuePair("signature", String.valueOf(signature)));
        }
        nameValuePairs.add(new BasicNameValuePair("token", csrf));

        // An empty attachid array adds no attachments[] pairs; a null one throws
        // NullPointerException in the loop.
        for (long id : attachid) {
            nameValuePairs.add(new BasicNameValuePair("attachments[]", String.valueOf(id)));
        }
        // Two recipients give recipients[], rmethod[], rcopytype[], rpassphrase[] and rphone[] for
        // the first, then the same five for the second. This keeps each field list aligned by
        // position.
        for (int i = 0; i < recipientEmails.length; i++) {
            nameValuePairs.add(new BasicNameValuePair("recipients[]", recipientEmails[i]));   //Email
            nameValuePairs.add(new BasicNameValuePair("rmethod[]", displayContactTypes[i]));
            if (copyTypes[i] == -1) {
                nameValuePairs.add(new BasicNameValuePair("rcopytype[]", ""));     //-1: sent as empty value
            } else {
                // Any value other than -1, including other negatives, is sent as its number text,
                // so 2 becomes "2".
                nameValuePairs.add(new BasicNameValuePair("rcopytype[]", String.valueOf(copyTypes[i])));
            }
            nameValuePairs.add(new BasicNameValuePair("rpassphrase[]", messagesPasswords[i]));
            nameValuePairs.add(new BasicNameValuePair("rphone[]", recipientPhones[i]));
        }
        // Both pairs are always added, carrying the caller's values unchanged.
        nameValuePairs.add(new BasicNameValuePair("send", sendParameter));
        nameValuePairs.add(new BasicNameValuePair("save", saveParameter));
        return nameValuePairs;
    }


    /**
     * The id being replied to goes under to, the same key that copy and move use for a destination
     * folder.
     */
    public static List<NameValuePair> getMailboxReplyToCommandParams(String replyToId, String replyFormat) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("to", replyToId));
        nameValuePairs.add(new BasicNameValuePair("reply_format", replyFormat));
        return nameValuePairs;
    }

    /**
     * Only the format is sent; no message id pair is added here.
     */
    public static List<NameValuePair> getMailboxForwardCommandParams(String forwardFormat) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("forward_format", forwardFormat));
        return nameValuePairs;
    }

    /**
     * All eleven text fields are always sent, empty or not, in a fixed order ending with token;
     * only group is conditional.
     */
    public static List<NameValuePair> getContactsCreateOrEditEntryCommandParams(long groupId, String name, String email1, String email2,
                                                                                String email3, String phone1, String phone2,
                                                                                String phone3, String address, String city,
                                                                                String zip, String country, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        if (groupId != 0) {
            nameValuePairs.add(new BasicNameValuePair("group", String.valueOf(groupId)));  //group omitted when 0
        }
        nameValuePairs.add(new BasicNameValuePair("name", name));
        nameValuePairs.add(new BasicNameValuePair("email1", email1));
        nameValuePairs.add(new BasicNameValuePair("email2", email2));
        nameValuePairs.add(new BasicNameValuePair("email3", email3));
        nameValuePairs.add(new BasicNameValuePair("phone1", phone1));
        nameValuePairs.add(new BasicNameValuePair("phone2", phone2));
        nameValuePairs.add(new BasicNameValuePair("phone3", phone3));
        nameValuePairs.add(new BasicNameValuePair("address", address));
        nameValuePairs.add(new BasicNameValuePair("city", city));
        nameValuePairs.add(new BasicNameValuePair("zip", zip));
        nameValuePairs.add(new BasicNameValuePair("country", country));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Deletes one contact by its numeric id sent as decimal text.
     */
    public static List<NameValuePair> getContactsDeleteEntryCommandParams(long id, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(id)));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * isDefaultSignature goes through String.valueOf(boolean), so it is sent as "true" or "false".
     * This differs from the "1"/"0" used for flags in the register and view-email builders.
     */
    public static List<NameValuePair> getSignaturesCreateCommandParams(String name, String signature, boolean isDefaultSignature, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("name", name));
        nameValuePairs.add(new BasicNameValuePair("sign", signature));
        nameValuePairs.add(new BasicNameValuePair("default", String.valueOf(isDefaultSignature)));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Sends the same fields as create, plus id between default and token; default uses the same
     * true/false text.
     */
    public static List<NameValuePair> getSignaturesEditCommandParams(String name, String signature, boolean isDefaultSignature, long signatureId, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("name", name));
        nameValuePairs.add(new BasicNameValuePair("sign", signature));
        nameValuePairs.add(new BasicNameValuePair("default", String.valueOf(isDefaultSignature)));
        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(signatureId)));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Deletes by numeric id, with token after the id.
     */
    public static List<NameValuePair> getSignaturesDeleteCommandParams(long signatureId, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(signatureId)));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * The alias text is sent under name, not under a key called alias.
     */
    public static List<NameValuePair> getAliasCreateCommandParams(String alias, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("name", alias));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Deletes an alias by numeric id, with token after the id.
     */
    public static List<NameValuePair> getAliasDeleteCommandParams(long aliasId, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(aliasId)));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Both default ids are always sent as decimal text. Unlike the group in the contact builder,
     * no 0 check drops either one.
     */
    public static List<NameValuePair> getSettingsSaveCommandParams(long defaultSignatureId, long defaultAliasId, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("default_signature_id", String.valueOf(defaultSignatureId)));
        nameValuePairs.add(new BasicNameValuePair("default_alias_id", String.valueOf(defaultAliasId)));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Only name and token are sent, so create and edit post identical pairs; no group id is added
     * here.
     */
    public static List<NameValuePair> getCreateOrEditGroupCommandParams(String name, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("name", name));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Deletes a group by numeric id, with token after the id.
     */
    public static List<NameValuePair> getDeleteGroupCommandParams(long id, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(id)));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * All cb_list[] file ids come first, then one user[] per selected contact, then token. For
     * example, two files and one contact give four pairs.
     */
    public static List<NameValuePair> getFSShareCommandParams(long[] mFilesIds, String[] selectedContacts, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        for (long id : mFilesIds) {
            nameValuePairs.add(new BasicNameValuePair("cb_list[]", String.valueOf(id)));
        }

        for (String email : selectedContacts) {
            nameValuePairs.add(new BasicNameValuePair("user[]", email));
        }

        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Uses the same file id layout as share, but with no user[] pairs.
     */
    public static List<NameValuePair> getFSUnShareCommandParams(long[] mFilesIds, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        for (long id : mFilesIds) {
            nameValuePairs.add(new BasicNameValuePair("cb_list[]", String.valueOf(id)));
        }

        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Message ids go under ids[] rather than cb_list[], followed by mbid, the target folder name
     * and token.
     */
    public static List<NameValuePair> getExternalMailCopyParams(String[] mailIds, String mailboxId, String folderName, String csrf) {

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        for (String mailId : mailIds) {
            nameValuePairs.add(new BasicNameValuePair("ids[]", mailId));
        }

        nameValuePairs.add(new BasicNameValuePair("mbid", mailboxId));
        nameValuePairs.add(new BasicNameValuePair("target", folderName));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));

        return nameValuePairs;
    }

    /**
     * The three key strings are passed through as given under key1, key2 and key3, then token.
     */
    public static List<NameValuePair> getSaveContactKeysParams(String json_params1, String json_params2, String json_params3, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("key1", json_params1));
        nameValuePairs.add(new BasicNameValuePair("key2", json_params2));
        nameValuePairs.add(new BasicNameValuePair("key3", json_params3));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * Wraps all phrases in one JSON object and posts its text as a single json_params value. For
     * example, {"a","b"} becomes json_params={"cse_decrypted":["a","b"]}.
     */
    public static List<NameValuePair> getCseVerificationParams(String cse_decrypted_phrases[]) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        JSONObject json = getJsonCseVerificationParams(cse_decrypted_phrases);
        nameValuePairs.add(new BasicNameValuePair("json_params", json.toString()));
        return nameValuePairs;
    }

    /**
     * Copies the phrases into a JSONArray in array order and stores it under cse_decrypted. If put
     * throws JSONException, the error is logged and the object is returned without that key, so
     * the caller posts an empty object.
     */
    private static JSONObject getJsonCseVerificationParams(String cse_decrypted_phrases[]) {
        JSONArray jsonArray = new JSONArray();
        for (String phrase : cse_decrypted_phrases) {
            jsonArray.put(phrase);
        }

        JSONObject jsonCseVerificationParams = new JSONObject();
        try {
            jsonCseVerificationParams.put("cse_decrypted", jsonArray);
        } catch (JSONException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
        return jsonCseVerificationParams;
    }

    /**
     * The caller supplies JSON text that is already built; it is posted unchanged under
     * json_params.
     */
    public static List<NameValuePair> getCseCreateMailOrDraftParams(String eMailParams) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("json_params", eMailParams));
        return nameValuePairs;
    }

    /**
     * is_hidden is the literal "true" from String.valueOf(true), so every upload built here is
     * flagged hidden under the given root id.
     */
    public static List<NameValuePair> getCseUploadAttachmentParams(long cseRootId, String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("parent", String.valueOf(cseRootId)));
        nameValuePairs.add(new BasicNameValuePair("is_hidden", String.valueOf(true)));
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }

    /**
     * The keys string is posted unchanged under key, with no token pair.
     */
    public static List<NameValuePair> getCseShareKeyCommandParams(String cseJsonKeys) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("key", cseJsonKeys));
        return nameValuePairs;
    }

    /**
     * Only the token is sent.
     */
    public static List<NameValuePair> getCseGetSharedKeyCommandParams(String csrf) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("token", csrf));
        return nameValuePairs;
    }
    /**
     * Posts the device token under token, the same key the other builders use for csrf, with type
     * fixed to the literal gcm.
     */
    public static List<NameValuePair> getRegisterNotificationsParams(String deviceToken) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("token", deviceToken));
        nameValuePairs.add(new BasicNameValuePair("type", "gcm"));
        return nameValuePairs;
    }
}
