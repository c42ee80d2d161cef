// Stand-in for the app's backend server: mail folders, message lists and flags, viewing, sending and
// drafts (plain and CSE), delivery to local users, address checks, reply and forward templates.
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.done;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.yn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class MailApi {
    private final State st;

    MailApi(StubServer srv) {
        st = srv.state;
        srv.route("/json/mail/labels", this::folders);
        srv.route("/json/mail/create-label", this::createFolder);
        srv.route("/json/mail/edit-label", this::editFolder);
        srv.route("/json/mail/delete-label", this::deleteFolder);
        srv.route("/json/mail/label", this::list);
        srv.route("/json/mail/copy-to", r -> copy(r, r.list("cb_list[]"), r.need("to")));
        srv.route("/json/external-mailbox/copy-to", r -> copy(r, r.list("ids[]"), r.need("target")));
        srv.route("/json/mail/move-to", this::move);
        srv.route("/json/mail/delete", this::delete);
        srv.route("/json/mail/mark-important", r -> {
            for (State.Message m : messages(r)) m.important = r.on("imp");
            return done();
        });
        srv.route("/json/mail/mark-read", r -> {
            for (State.Message m : messages(r)) m.read = r.on("read");
            return done();
        });
        srv.route("/json/mail/view", this::view);
        srv.route("/json/mail/create", this::create);
        srv.route("/json/cse/mail-create", r -> createCse(r, true));
        srv.route("/json/cse/mail-draft", r -> createCse(r, false));
        srv.route("/json/mail/ajax-check-external-mail", this::check);
        srv.route("/json/mail/reply/id", this::reply);
        srv.route("/json/mail/forward/id", this::forward);
    }

    private JSONObject folders(Req r) {
        List<JSONObject> list = new ArrayList<>();
        for (State.MailFolder f : r.user.folders) {
            int unread = 0;
            List<State.Message> in = r.user.messagesIn(f);
            for (State.Message m : in) if (!m.read) unread++;
            list.add(obj("id", f.id, "name", f.name, "type", f.type, "total_count", in.size(), "unread_count", unread,
                    "parent_id", f.parentId, "is_external", f.external));
        }
        return ok(obj("folders", arr(list)));
    }

    private JSONObject createFolder(Req r) {
        String name = r.need("name");
        String parent = r.p("parent_id", "").trim();
        if (parent.equals("0")) parent = "";
        if (!parent.isEmpty()) parent = folder(r, parent).id;
        for (State.MailFolder f : r.user.folders)
            if (f.parentId.equals(parent) && f.name.equalsIgnoreCase(name)) throw new Fail("The folder " + name + " exists");
        State.MailFolder f = new State.MailFolder();
        f.id = String.valueOf(st.nextId());
        f.name = name;
        f.type = "user";
        f.parentId = parent;
        r.user.folders.add(f);
        return done();
    }

    private JSONObject editFolder(Req r) {
        State.MailFolder f = userFolder(r, r.need("id"));
        f.name = r.need("name");
        return done();
    }

    private JSONObject deleteFolder(Req r) {
        State.MailFolder top = userFolder(r, r.need("id"));
        Set<String> gone = new LinkedHashSet<>();
        gone.add(top.id);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (State.MailFolder f : r.user.folders) grew |= gone.contains(f.parentId) && gone.add(f.id);
        }
        String trash = r.user.folder("TRASH").id;
        for (State.Message m : r.user.messages) if (gone.contains(m.folderId)) m.folderId = trash;
        r.user.folders.removeIf(f -> gone.contains(f.id));
        return done();
    }

    private JSONObject list(Req r) {
        State.MailFolder f = folder(r, r.need("id"));
        List<State.Message> all = r.user.messagesIn(f), shown = new ArrayList<>();
        int unread = 0;
        String filter = r.p("filter", "").toLowerCase();
        for (State.Message m : all) {
            if (!m.read) unread++;
            if (filter.equals("unread") ? !m.read : !filter.equals("important") || m.important) shown.add(m);
        }
        Comparator<State.Message> newest = Comparator.<State.Message>comparingLong(m -> m.createdAt)
                .thenComparingLong(m -> Long.parseLong(m.id)).reversed();
        shown.sort("yes".equals(r.p("sort_ascending")) ? newest.reversed() : newest);
        int offset = (int) Math.max(0, r.l("offset", 0)), limit = (int) r.l("limit", 50);
        List<JSONObject> items = new ArrayList<>();
        for (int i = offset; i < shown.size() && (limit <= 0 || i < offset + limit); i++) items.add(item(shown.get(i)));
        return ok(obj("items", arr(items), "unread_count", unread, "total_count", shown.size()));
    }

    private JSONObject copy(Req r, List<String> ids, String to) {
        State.MailFolder f = realFolder(r, to);
        for (String id : ids) r.user.messages.add(message(r, id).copy(String.valueOf(st.nextId()), f.id));
        return done("The messages were copied");
    }

    private JSONObject move(Req r) {
        State.MailFolder f = realFolder(r, r.need("to"));
        for (State.Message m : messages(r)) m.folderId = f.id;
        return done();
    }

    private JSONObject delete(Req r) {
        String trash = r.user.folder("TRASH").id;
        for (State.Message m : messages(r)) {
            if (m.folderId.equals(trash)) r.user.messages.remove(m);
            else m.folderId = trash;
        }
        return done();
    }

    private JSONObject view(Req r) {
        State.Message m = message(r, r.need("id"));
        if (r.on("mark_read")) m.read = true;
        List<JSONObject> att = new ArrayList<>(), rcpt = new ArrayList<>();
        for (State.Attachment a : m.attachments) att.add(obj("id", a.id, "name", a.name, "size", a.size));
        for (State.Recipient rc : m.recipients) rcpt.add(recipient(rc));
        return ok(obj("id", m.id, "from", m.from, "to", m.to, "cc", m.cc, "bcc", m.bcc, "subject", m.subject,
                "created_at", m.createdAt, "important", yn(m.important), "body", m.body, "body_plain", m.bodyPlain,
                "attachments", arr(att), "recipients", arr(rcpt)));
    }

    /** Command 30: parallel recipient arrays; {@code send} truthy sends, otherwise the mail is kept as a draft. */
    private JSONObject create(Req r) {
        List<String> emails = r.list("recipients[]"), methods = r.list("rmethod[]"), copies = r.list("rcopytype[]");
        List<String> phrases = r.list("rpassphrase[]"), phones = r.list("rphone[]");
        List<State.Recipient> rcpts = new ArrayList<>();
        for (int i = 0; i < emails.size(); i++)
            rcpts.add(recipient(emails.get(i), at(copies, i), at(methods, i), at(phones, i), at(phrases, i)));
        List<Long> att = new ArrayList<>();
        for (String id : r.list("attachments[]")) att.add(Long.parseLong(id.trim()));
        String body = r.p("body", "");
        State.Signature sig = r.user.signature(r.l("signature", 0));
        if (sig != null) body += "\n\n" + sig.content;
        String send = r.p("send", "").trim();
        boolean sending = !send.isEmpty() && !send.equals("0") && !send.equalsIgnoreCase("false");
        return store(r, r.l("from", r.user.defaultAliasId), r.p("subject", ""), body, att, rcpts, sending,
                r.p("id", r.p("draft_id")), new HashMap<>());
    }

    /**
     * Commands 59/60: json_params {"from": alias id or address, "subject", "body" (stored as they arrive),
     * "attachments": [file ids], "recipients": ["a@b" | {"email", "type": TO|CC|BCC or 1|2|3, "method", "phone",
     * "passphrase", "subject", "body": the recipient's own copy, encrypted to its key}], "id" or "draft_id": the
     * draft being replaced}.
     */
    private JSONObject createCse(Req r, boolean send) {
        JSONObject j = r.json();
        List<State.Recipient> rcpts = new ArrayList<>();
        Map<String, JSONObject> copies = new HashMap<>();
        JSONArray list = j.optJSONArray("recipients");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) rcpts.add(recipient(list.optString(i), "", "", "", ""));
            else rcpts.add(recipient(o.optString("email"), o.optString("type", o.optString("copy_type", "")),
                    o.optString("method", ""), o.optString("phone", ""), o.optString("passphrase", "")));
            if (o != null && o.has("body")) copies.put(o.optString("email").toLowerCase(), o);
        }
        List<Long> att = new ArrayList<>();
        JSONArray ids = j.optJSONArray("attachments");
        for (int i = 0; ids != null && i < ids.length(); i++) att.add(ids.optLong(i));
        long from = j.optLong("from", 0);
        for (State.Alias a : r.user.aliases) if (a.name.equalsIgnoreCase(j.optString("from"))) from = a.id;
        String draft = j.optString("id", j.optString("draft_id", ""));
        return store(r, from == 0 ? r.user.defaultAliasId : from, j.optString("subject", ""), j.optString("body", ""), att,
                rcpts, send, draft.isEmpty() ? null : draft, copies);
    }

    private JSONObject store(Req r, long aliasId, String subject, String body, List<Long> attachments,
                             List<State.Recipient> rcpts, boolean send, String draftId, Map<String, JSONObject> copies) {
        State.User u = r.user;
        State.Alias alias = u.alias(aliasId);
        if (alias == null) throw new Fail("Unknown sender address");
        if (send && rcpts.isEmpty()) throw new Fail("Add at least one recipient");
        State.Message draft = draftId == null ? null : u.message(draftId);
        if (draft != null && !draft.folderId.equals(u.folder("DRAFTS").id)) draft = null;
        State.Message m = new State.Message();
        m.id = draft != null && !send ? draft.id : String.valueOf(st.nextId());
        m.from = (alias.senderName.isEmpty() ? u.senderName() : alias.senderName) + " <" + alias.name + ">";
        m.to = join(rcpts, "TO");
        m.cc = join(rcpts, "CC");
        m.bcc = join(rcpts, "BCC");
        m.subject = subject;
        m.body = body;
        m.bodyPlain = body.startsWith("-----BEGIN PGP") ? "" : State.plainText(body);
        m.createdAt = State.now();
        m.read = true;
        m.recipients.addAll(rcpts);
        for (long id : attachments) {
            State.Node n = st.nodes.get(id);
            if (n == null || n.dir || (n.owner != u.uid && !st.sharedTo(n, u.uid))) throw new Fail("No such attachment " + id);
            m.attachments.add(new State.Attachment(n.id, n.title, n.bytes.length));
        }
        if (draft != null) u.messages.remove(draft);
        m.folderId = u.folder(send ? "SENT" : "DRAFTS").id;
        u.messages.add(m);
        if (!send) return done("The draft was saved");
        Set<State.User> delivered = new LinkedHashSet<>();
        for (State.Recipient rc : rcpts) {
            State.User to = st.userByAddress(rc.email);
            if (to == null || !delivered.add(to)) continue;
            State.Message c = m.copy(String.valueOf(st.nextId()), to.folder("INBOX").id);
            c.read = false;
            c.bcc = "";
            c.recipients.removeIf(x -> x.type.equals("BCC"));
            c.attachments.clear();
            for (State.Attachment a : m.attachments) { // each recipient gets a hidden copy of the file
                State.Node n = st.newNode(st.nextId(), to.uid, to.rootFolder, a.name, false, st.nodes.get(a.id).bytes.clone());
                n.hidden = true;
                c.attachments.add(new State.Attachment(n.id, a.name, a.size));
            }
            JSONObject own = copies.get(rc.email.toLowerCase());
            if (own != null) {
                c.subject = own.optString("subject");
                c.body = own.optString("body");
                c.bodyPlain = c.body.startsWith("-----BEGIN PGP") ? "" : State.plainText(c.body);
            }
            State.protectFor(to, c);
            to.messages.add(c);
        }
        return done("The message was sent");
    }

    private JSONObject check(Req r) {
        String email = r.p("email", "").trim();
        State.User u = st.userByAddress(email);
        String key = "", suggest = "";
        if (u != null && u.cse) {
            key = u.publicKey;
            for (State.Alias a : u.aliases)
                if (a.name.equalsIgnoreCase(email) && a.publicKey != null && !a.publicKey.isEmpty()) key = a.publicKey;
        }
        int at = email.indexOf('@');
        State.User near = at > 0 ? st.user(email.substring(0, at)) : null;
        if (u == null && near != null) suggest = near.address;
        int result = email.matches("[^@\\s]+@[^@\\s]+") ? 1 : 0;
        return ok(obj("checks", arr(List.of(obj("result", result, "isExternal", u == null, "str", email,
                "emailSuggest", suggest, "public_key", key)))));
    }

    private JSONObject reply(Req r) {
        State.Message m = message(r, r.id);
        String to = r.p("to", "").trim().toLowerCase();
        boolean all = to.equals("all") || to.equals("1");
        List<JSONObject> rcpts = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        seen.add(State.bareAddress(m.from).toLowerCase());
        if (all) for (State.Recipient rc : m.recipients)
            if (!rc.type.equals("BCC") && st.userByAddress(rc.email) != r.user) seen.add(rc.email.toLowerCase());
        for (String email : seen) {
            State.Recipient rc = recipient(email, "", "", "", "");
            rcpts.add(recipient(rc));
        }
        String subject = m.subject.toLowerCase().startsWith("re:") ? m.subject : "Re: " + m.subject;
        return ok(obj("subject", subject, "body", quote(m, r.p("reply_format", "")), "recipient_objects", arr(rcpts),
                "from", aliasFor(r.user, m)));
    }

    private JSONObject forward(Req r) {
        State.Message m = message(r, r.id);
        List<JSONObject> att = new ArrayList<>();
        for (State.Attachment a : m.attachments) att.add(obj("id", a.id, "name", a.name, "size", a.size));
        String subject = m.subject.toLowerCase().startsWith("fwd:") ? m.subject : "Fwd: " + m.subject;
        return ok(obj("subject", subject, "body", quote(m, r.p("forward_format", "")), "attachments", arr(att),
                "from", aliasFor(r.user, m)));
    }

    // ---- helpers ----

    private static JSONObject item(State.Message m) {
        return obj("id", m.id, "from", m.from, "to", m.to, "created_at", m.createdAt, "subject", m.subject,
                "important", yn(m.important), "read", yn(m.read), "has_attachments", yn(!m.attachments.isEmpty()),
                "source_type", m.sourceType);
    }

    private static JSONObject recipient(State.Recipient rc) {
        return obj("id", rc.id, "email", rc.email, "type", rc.type, "is_external", rc.external,
                "external_method", rc.method, "external_phone", rc.phone, "public_key", rc.publicKey);
    }

    /** A recipient; copy type 1/2/3 or TO/CC/BCC, method "0".."3" or a key fingerprint (public key). */
    private State.Recipient recipient(String email, String copy, String method, String phone, String passphrase) {
        State.Recipient rc = new State.Recipient();
        rc.id = st.nextId();
        rc.email = State.bareAddress(email);
        rc.type = copy.equals("2") || copy.equalsIgnoreCase("CC") ? "CC" : copy.equals("3") || copy.equalsIgnoreCase("BCC") ? "BCC" : "TO";
        rc.external = st.userByAddress(rc.email) == null;
        rc.method = method.matches("[0-3]") ? Integer.parseInt(method) : 0;
        rc.phone = phone;
        rc.passphrase = passphrase;
        return rc;
    }

    private static String at(List<String> list, int i) {
        return i < list.size() && list.get(i) != null ? list.get(i) : "";
    }

    private static String join(List<State.Recipient> rcpts, String type) {
        StringBuilder b = new StringBuilder();
        for (State.Recipient rc : rcpts) if (rc.type.equals(type)) b.append(b.length() > 0 ? ", " : "").append(rc.email);
        return b.toString();
    }

    private static String quote(State.Message m, String format) {
        String head = "On " + new java.util.Date(m.createdAt * 1000) + ", " + m.from + " wrote:";
        if (format.equalsIgnoreCase("plain") || format.equalsIgnoreCase("text"))
            return "\n\n" + head + "\n> " + m.bodyPlain.replace("\n", "\n> ");
        return "<br><br><p>" + State.xml(head) + "</p><blockquote>" + m.body + "</blockquote>";
    }

    /** The user's alias the message was addressed to, otherwise the default alias. */
    private static long aliasFor(State.User u, State.Message m) {
        for (State.Recipient rc : m.recipients)
            for (State.Alias a : u.aliases) if (a.name.equalsIgnoreCase(rc.email)) return a.id;
        return u.defaultAliasId;
    }

    private State.MailFolder folder(Req r, String id) {
        State.MailFolder f = r.user.folder(id);
        if (f == null) throw new Fail("No such folder");
        return f;
    }

    private State.MailFolder realFolder(Req r, String id) {
        State.MailFolder f = folder(r, id);
        if (f.name.equals("IMPORTANT") && f.type.equals("system")) throw new Fail("IMPORTANT lists flagged mail only");
        return f;
    }

    private State.MailFolder userFolder(Req r, String id) {
        State.MailFolder f = folder(r, id);
        if (!f.type.equals("user")) throw new Fail("System folders cannot be changed");
        return f;
    }

    private State.Message message(Req r, String id) {
        State.Message m = id == null ? null : r.user.message(id);
        if (m == null) throw new Fail("No such message");
        return m;
    }

    private List<State.Message> messages(Req r) {
        List<State.Message> list = new ArrayList<>();
        for (String id : r.list("cb_list[]")) list.add(message(r, id));
        return list;
    }
}
