// Stand-in for the app's backend server (which cannot be had): its in-memory state — accounts,
// sessions, mail, file storage, shares, address book, settings — and the seed loaded from seed.json.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State {
    public static final String[] SYSTEM_FOLDERS = {"INBOX", "SENT", "DRAFTS", "JUNK", "TRASH", "IMPORTANT"};
    static final SecureRandom RANDOM = new SecureRandom();

    public String baseUrl = "";
    public String domain = "local";
    public long datacenterId;
    public String datacenterName;
    public final Map<Integer, Image> images = new LinkedHashMap<>();
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<Long, Node> nodes = new LinkedHashMap<>();
    public final List<Share> shares = new ArrayList<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, Download> downloads = new HashMap<>();
    private JSONObject settingsDefaults;
    private long lastId = 10000;

    public static class User {
        public long uid;
        public String login, password, firstName, lastName, email, phone = "", address;
        public String mode = "yes";              // yes | images | sms | sms_image
        public boolean cse, hasSms = true;
        public String publicKey = "", privateKey = "";  // armored; privateKey is for the tests only
        public int imageKey;
        public String smsCode;                   // the code the last login step sent by "SMS"
        public long rootFolder, defaultAliasId, defaultSignatureId;
        public JSONObject settings;              // the plain SETTINGS keys (locale, timeout, ...)
        public final List<Alias> aliases = new ArrayList<>();
        public final List<Signature> signatures = new ArrayList<>();
        public final List<MailFolder> folders = new ArrayList<>();
        public final List<Message> messages = new ArrayList<>();
        public final List<Contact> contacts = new ArrayList<>();
        public final List<Group> groups = new ArrayList<>();
        public final Set<String> deviceTokens = new LinkedHashSet<>();
        public final Map<String, String> keyShares = new LinkedHashMap<>();  // share token -> key blob

        public MailFolder folder(String idOrName) {
            for (MailFolder f : folders) if (f.id.equals(idOrName)) return f;
            for (MailFolder f : folders) if (f.name.equalsIgnoreCase(idOrName)) return f;
            return null;
        }

        /** Messages of a folder, the virtual IMPORTANT folder listing the flagged ones outside TRASH. */
        public List<Message> messagesIn(MailFolder f) {
            List<Message> r = new ArrayList<>();
            boolean important = "IMPORTANT".equals(f.name) && "system".equals(f.type);
            String trash = folder("TRASH").id;
            for (Message m : messages)
                if (important ? m.important && !m.folderId.equals(trash) : m.folderId.equals(f.id)) r.add(m);
            return r;
        }

        public Message message(String id) {
            for (Message m : messages) if (m.id.equals(id)) return m;
            return null;
        }

        public Alias alias(long id) {
            for (Alias a : aliases) if (a.id == id) return a;
            return null;
        }

        public Signature signature(long id) {
            for (Signature s : signatures) if (s.id == id) return s;
            return null;
        }

        public Contact contact(long id) {
            for (Contact c : contacts) if (c.id == id) return c;
            return null;
        }

        public Group group(long id) {
            for (Group g : groups) if (g.id == id) return g;
            return null;
        }

        public String senderName() {
            String name = settings.optString("sender_name", "");
            return name.isEmpty() ? (firstName + " " + lastName).trim() : name;
        }
    }

    public static class Alias {
        public long id, signatureId;
        public String name, senderName = "", publicKey;
        public boolean confirmed = true;
    }

    public static class Signature {
        public long id;
        public String name, content;
    }

    public static class MailFolder {
        public String id, name, type = "system", parentId = "";
        public boolean external;
    }

    public static class Message {
        public String id, folderId, from, to = "", cc = "", bcc = "", subject = "", body = "", bodyPlain = "";
        public String sourceType = "internal";
        public long createdAt;
        public boolean read, important;
        public final List<Attachment> attachments = new ArrayList<>();
        public final List<Recipient> recipients = new ArrayList<>();

        Message copy(String newId, String folder) {
            Message m = new Message();
            m.id = newId; m.folderId = folder; m.from = from; m.to = to; m.cc = cc; m.bcc = bcc;
            m.subject = subject; m.body = body; m.bodyPlain = bodyPlain; m.sourceType = sourceType;
            m.createdAt = createdAt; m.read = read; m.important = important;
            m.attachments.addAll(attachments);
            m.recipients.addAll(recipients);
            return m;
        }
    }

    public static class Attachment {
        public long id;
        public String name;
        public int size;

        Attachment(long id, String name, int size) {
            this.id = id; this.name = name; this.size = size;
        }
    }

    public static class Recipient {
        public long id;
        public String email, type = "TO", phone = "", publicKey = "", passphrase = "";
        public boolean external;
        public int method;
    }

    public static class Node {
        public long id, owner, parent, updatedAt;
        public String title, mime;
        public boolean dir, hidden, trashed;
        public byte[] bytes = new byte[0];
    }

    public static class Share {
        public long id, fileId, owner, target;
    }

    public static class Contact {
        public long id;
        public String name = "", email1 = "", email2 = "", email3 = "", phone1 = "", phone2 = "", phone3 = "";
        public String address = "", city = "", zip = "", country = "";
        public final List<Long> groups = new ArrayList<>();
        public final Key[] keys = new Key[3];
    }

    public static class Key {
        public String body, id, fingerprint;
    }

    public static class Group {
        public long id;
        public String name;
    }

    public static class Session {
        public String id, csrf;
        public long uid;                         // 0 until a login completes
        public long pendingUid;                  // login step waiting for images / SMS / CSE answers
        public int imageKey;
        public String smsCode;
        public List<String> phrases;
    }

    public static class Download {
        public long fileId, expires;
    }

    public static class Image {
        public int key;
        public String file;
        public byte[] png;
    }

    // ---- look-ups ----

    public User user(String loginOrAddress) {
        for (User u : users.values())
            if (u.login.equalsIgnoreCase(loginOrAddress)) return u;
        return userByAddress(loginOrAddress);
    }

    /** The local user owning this address (primary address or alias), or null for an external one. */
    public User userByAddress(String address) {
        String a = bareAddress(address);
        for (User u : users.values()) {
            if (u.address.equalsIgnoreCase(a)) return u;
            for (Alias al : u.aliases) if (al.name.equalsIgnoreCase(a)) return u;
        }
        return null;
    }

    public List<Node> children(long parent) {
        List<Node> r = new ArrayList<>();
        for (Node n : nodes.values()) if (n.parent == parent) r.add(n);
        return r;
    }

    public boolean inTrash(Node n) {
        for (Node x = n; x != null; x = nodes.get(x.parent))
            if (x.trashed) return true;
        return false;
    }

    /** True when a share made to {@code uid} covers the node (the node or one of its folders is shared). */
    public boolean sharedTo(Node n, long uid) {
        for (Node x = n; x != null; x = nodes.get(x.parent))
            for (Share s : shares) if (s.fileId == x.id && s.target == uid) return true;
        return false;
    }

    public synchronized long nextId() {
        return ++lastId;
    }

    static String bareAddress(String address) {
        String a = address == null ? "" : address.trim();
        int lt = a.lastIndexOf('<');
        if (lt >= 0 && a.endsWith(">")) a = a.substring(lt + 1, a.length() - 1);
        return a.trim();
    }

    static String randomToken(int groups) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int g = 0; g < groups; g++) {
            if (g > 0) b.append('-');
            for (int i = 0; i < 4; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return b.toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Armored PGP message of {@code text}, encrypted to the armored public key with the project's PGP library. */
    static String encryptTo(String publicKey, String text, String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new com.elralin.pgp.PGPLib().encryptStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), name,
                    new ByteArrayInputStream(publicKey.getBytes(StandardCharsets.UTF_8)), out, true, true);
            return out.toString("UTF-8");
        } catch (com.elralin.pgp.PGPException | IOException e) {
            throw new IllegalStateException("PGP encryption failed: " + e.getMessage(), e);
        }
    }

    /** A CSE user's copy of a mail: subject and body (as {@code <root>} XML) encrypted to the user's key. */
    static void protectFor(User u, Message m) {
        if (!u.cse || m.body.startsWith("-----BEGIN PGP")) return;
        m.subject = encryptTo(u.publicKey, m.subject, "subject");
        m.body = encryptTo(u.publicKey, "<root><body>" + xml(m.body) + "</body><body_plain>" + xml(m.bodyPlain)
                + "</body_plain></root>", "body");
        m.bodyPlain = "";
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String plainText(String html) {
        return html.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
    }

    // ---- seed and new accounts ----

    static State load() {
        try (InputStream in = State.class.getResourceAsStream("seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            State s = new State();
            s.domain = seed.getString("domain");
            s.datacenterId = seed.getJSONObject("datacenter").getLong("id");
            s.datacenterName = seed.getJSONObject("datacenter").getString("name");
            s.settingsDefaults = seed.getJSONObject("settings");
            JSONArray images = seed.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                Image im = new Image();
                im.key = images.getJSONObject(i).getInt("key");
                im.file = images.getJSONObject(i).getString("file");
                try (InputStream png = State.class.getResourceAsStream(im.file)) {
                    im.png = png.readAllBytes();
                }
                s.images.put(im.key, im);
            }
            JSONArray users = seed.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) s.addUser(users.getJSONObject(i));
            JSONArray shares = seed.optJSONArray("shares");
            for (int i = 0; shares != null && i < shares.length(); i++) {
                JSONObject j = shares.getJSONObject(i);
                Share sh = new Share();
                sh.id = s.id(j, "id");
                sh.fileId = j.getLong("file");
                sh.owner = j.getLong("owner");
                sh.target = j.getLong("to");
                s.shares.add(sh);
            }
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load seed.json: " + e.getMessage(), e);
        }
    }

    private long id(JSONObject o, String key) {
        long v = o.optLong(key, 0);
        if (v == 0) return nextId();
        lastId = Math.max(lastId, v);
        return v;
    }

    /** Creates an account from a seed entry; every id, folder, node or setting left out gets its default. */
    User addUser(JSONObject j) throws JSONException {
        User u = new User();
        u.uid = id(j, "uid");
        u.login = j.getString("login");
        u.password = j.getString("password");
        u.firstName = j.optString("first_name", "");
        u.lastName = j.optString("last_name", "");
        u.email = j.optString("email", "");
        u.phone = j.optString("phone", "");
        u.address = u.login + "@" + domain;
        u.mode = j.optString("mode", "yes");
        u.imageKey = j.optInt("image_key", 0);
        u.cse = j.optBoolean("cse", false);
        u.publicKey = j.optString("public_key", "");
        u.privateKey = j.optString("private_key", "");
        u.settings = new JSONObject(settingsDefaults.toString());
        u.settings.put("sender_name", (u.firstName + " " + u.lastName).trim());
        JSONObject own = j.optJSONObject("settings");
        for (Iterator<String> it = own == null ? null : own.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            u.settings.put(k, own.get(k));
        }
        users.put(u.uid, u);

        JSONArray aliases = j.optJSONArray("aliases");
        if (aliases == null) aliases = new JSONArray().put(new JSONObject().put("name", u.address));
        for (int i = 0; i < aliases.length(); i++) {
            JSONObject a = aliases.getJSONObject(i);
            Alias al = new Alias();
            al.id = id(a, "id");
            al.name = a.getString("name");
            al.senderName = a.optString("sender_name", u.senderName());
            al.signatureId = a.optLong("signature_id", 0);
            al.publicKey = u.cse ? u.publicKey : null;
            u.aliases.add(al);
        }
        u.defaultAliasId = j.optLong("default_alias_id", u.aliases.get(0).id);
        JSONArray sigs = j.optJSONArray("signatures");
        for (int i = 0; sigs != null && i < sigs.length(); i++) {
            Signature sg = new Signature();
            sg.id = id(sigs.getJSONObject(i), "id");
            sg.name = sigs.getJSONObject(i).getString("name");
            sg.content = sigs.getJSONObject(i).getString("content");
            u.signatures.add(sg);
        }
        u.defaultSignatureId = j.optLong("default_signature_id", 0);

        JSONArray folders = j.optJSONArray("folders");
        if (folders == null) {
            folders = new JSONArray();
            for (String name : SYSTEM_FOLDERS) folders.put(new JSONObject().put("name", name));
        }
        for (int i = 0; i < folders.length(); i++) {
            MailFolder f = new MailFolder();
            f.id = String.valueOf(id(folders.getJSONObject(i), "id"));
            f.name = folders.getJSONObject(i).getString("name");
            u.folders.add(f);
        }

        u.rootFolder = newNode(id(j, "root_folder"), u.uid, 0, "Root", true, null).id;
        JSONArray ns = j.optJSONArray("nodes");
        if (ns == null) ns = new JSONArray().put(new JSONObject().put("title", "PasswordSafe").put("dir", true));
        for (int i = 0; i < ns.length(); i++) {
            JSONObject o = ns.getJSONObject(i);
            Node n = newNode(id(o, "id"), u.uid, o.optLong("parent", u.rootFolder), o.getString("title"),
                    o.optBoolean("dir", false), o.optString("text", "").getBytes(StandardCharsets.UTF_8));
            n.hidden = o.optBoolean("hidden", false);
        }

        JSONArray msgs = j.optJSONArray("messages");
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject o = msgs.getJSONObject(i);
            Message m = new Message();
            m.id = String.valueOf(id(o, "id"));
            m.folderId = u.folder(o.getString("folder")).id;
            m.from = o.getString("from");
            m.to = o.optString("to", u.address);
            m.subject = o.getString("subject");
            m.body = o.getString("body");
            m.bodyPlain = plainText(m.body);
            m.read = o.optBoolean("read", false);
            m.important = o.optBoolean("important", false);
            m.createdAt = o.optLong("created_at", now());
            for (String to : m.to.split(",")) {
                Recipient r = new Recipient();
                r.id = nextId();
                r.email = bareAddress(to);
                m.recipients.add(r);
            }
            JSONArray att = o.optJSONArray("attachments");
            for (int k = 0; att != null && k < att.length(); k++) {
                Node n = nodes.get(att.getLong(k));
                m.attachments.add(new Attachment(n.id, n.title, n.bytes.length));
            }
            protectFor(u, m);
            u.messages.add(m);
        }

        JSONArray groups = j.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            Group g = new Group();
            g.id = id(groups.getJSONObject(i), "id");
            g.name = groups.getJSONObject(i).getString("name");
            u.groups.add(g);
        }
        JSONArray contacts = j.optJSONArray("contacts");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject o = contacts.getJSONObject(i);
            Contact c = new Contact();
            c.id = id(o, "id");
            c.name = o.getString("name");
            c.email1 = o.optString("email1", "");
            c.email2 = o.optString("email2", "");
            c.email3 = o.optString("email3", "");
            c.phone1 = o.optString("phone1", "");
            c.city = o.optString("city", "");
            c.country = o.optString("country", "");
            JSONArray gs = o.optJSONArray("groups");
            for (int k = 0; gs != null && k < gs.length(); k++) c.groups.add(gs.getLong(k));
            JSONArray keys = o.optJSONArray("keys");
            for (int k = 0; keys != null && k < keys.length() && k < 3; k++) c.keys[k] = AccountApi.key(keys.getString(k), c);
            u.contacts.add(c);
        }
        return u;
    }

    Node newNode(long id, long owner, long parent, String title, boolean dir, byte[] bytes) {
        Node n = new Node();
        n.id = id;
        n.owner = owner;
        n.parent = parent;
        n.title = title;
        n.dir = dir;
        n.mime = dir ? null : mimeOf(title);
        n.bytes = dir ? new byte[0] : bytes;
        n.updatedAt = now();
        nodes.put(n.id, n);
        return n;
    }

    static String mimeOf(String title) {
        String m = java.net.URLConnection.guessContentTypeFromName(title);
        if (m == null && title.toLowerCase().endsWith(".asc")) m = "application/pgp-encrypted";
        return m == null ? "application/octet-stream" : m;
    }
}
