// Stand-in for the app's backend server: signatures, mail settings, aliases, and the address book
// (contacts, groups, contact public keys).
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.done;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.success;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.bc.BcPGPPublicKeyRingCollection;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class AccountApi {
    private final State st;

    AccountApi(StubServer srv) {
        st = srv.state;
        srv.route("/json/mail/signatures", this::signatures);
        srv.route("/json/mail/create-signature", r -> saveSignature(r, new State.Signature()));
        srv.route("/json/mail/edit-signature", r -> saveSignature(r, signature(r)));
        srv.route("/json/mail/delete-signature", this::deleteSignature);
        srv.route("/json/settings/get", r -> ok(settings(r.user)));
        srv.route("/json/settings/save", this::saveSettings);
        srv.route("/json/settings/create-alias", this::createAlias);
        srv.route("/json/settings/delete-alias", this::deleteAlias);
        srv.route("/json/addressbook/view-groups", this::groups);
        srv.route("/json/addressbook/index", this::contacts);
        srv.route("/json/addressbook/create-entry", r -> saveContact(r, new State.Contact()));
        srv.route("/json/addressbook/edit-entry/id", r -> saveContact(r, contact(r, r.pathId())));
        srv.route("/json/addressbook/delete-entry", r -> {
            r.user.contacts.remove(contact(r, r.l("id")));
            return done();
        });
        srv.route("/json/addressbook/set-keys/id", this::setKeys);
        srv.route("/json/addressbook/key-list/id", this::keyList);
        srv.route("/json/addressbook/create-group", r -> saveGroup(r, new State.Group()));
        srv.route("/json/addressbook/edit-group/id", r -> saveGroup(r, group(r, r.pathId())));
        srv.route("/json/addressbook/delete-group", this::deleteGroup);
    }

    private JSONObject signatures(Req r) {
        List<JSONObject> list = new ArrayList<>();
        for (State.Signature s : r.user.signatures)
            list.add(obj("id", s.id, "name", s.name, "content", s.content, "is_default", s.id == r.user.defaultSignatureId));
        return ok(obj("signatures", arr(list)));
    }

    private JSONObject saveSignature(Req r, State.Signature s) {
        s.name = r.need("name");
        s.content = r.p("sign", "");
        if (s.id == 0) {
            s.id = st.nextId();
            r.user.signatures.add(s);
        }
        if ("true".equalsIgnoreCase(r.p("default"))) r.user.defaultSignatureId = s.id;
        else if (r.user.defaultSignatureId == s.id) r.user.defaultSignatureId = 0;
        return done();
    }

    private JSONObject deleteSignature(Req r) {
        State.Signature s = signature(r);
        r.user.signatures.remove(s);
        if (r.user.defaultSignatureId == s.id) r.user.defaultSignatureId = 0;
        for (State.Alias a : r.user.aliases) if (a.signatureId == s.id) a.signatureId = 0;
        return done();
    }

    /** SETTINGS: the stored plain keys plus aliases, defaults and the primary address. */
    private JSONObject settings(State.User u) throws Exception {
        JSONObject o = new JSONObject(u.settings.toString());
        List<JSONObject> aliases = new ArrayList<>();
        for (State.Alias a : u.aliases)
            aliases.add(obj("id", a.id, "name", a.name, "sender_name", a.senderName, "is_confirmed", a.confirmed,
                    "signature", a.signatureId == 0 ? null : obj("id", a.signatureId)));
        o.put("aliases", arr(aliases));
        o.put("default_alias_id", u.defaultAliasId);
        o.put("default_signature_id", u.defaultSignatureId);
        o.put("primary_email_address", u.address);
        return o;
    }

    private JSONObject saveSettings(Req r) throws Exception {
        State.User u = r.user;
        if (r.has("json_params")) {
            JSONObject j = r.json();
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.equals("token")) u.settings.put(k, j.get(k));
            }
            return done("The settings were saved");
        }
        long sig = r.l("default_signature_id", u.defaultSignatureId), alias = r.l("default_alias_id", 0);
        if (sig > 0 && u.signature(sig) == null) throw new Fail("No such signature");
        if (alias > 0 && u.alias(alias) == null) throw new Fail("No such alias");
        u.defaultSignatureId = Math.max(sig, 0);
        if (alias > 0) u.defaultAliasId = alias;
        return done("The settings were saved");
    }

    private JSONObject createAlias(Req r) {
        String name = r.need("name").toLowerCase();
        if (name.indexOf('@') < 0) name += "@" + st.domain;
        if (!name.matches("[a-z0-9][a-z0-9._-]*@[a-z0-9.-]+")) throw new Fail("Invalid address " + name);
        if (st.userByAddress(name) != null) return success(false, null, "The address " + name + " is taken");
        State.Alias a = new State.Alias();
        a.id = st.nextId();
        a.name = name;
        a.senderName = r.user.senderName();
        r.user.aliases.add(a);
        return done();
    }

    private JSONObject deleteAlias(Req r) {
        State.Alias a = r.user.alias(r.l("id"));
        if (a == null) throw new Fail("No such alias");
        if (a.name.equalsIgnoreCase(r.user.address)) throw new Fail("The primary address cannot be deleted");
        r.user.aliases.remove(a);
        if (r.user.defaultAliasId == a.id) r.user.defaultAliasId = r.user.aliases.get(0).id;
        return done();
    }

    private JSONObject groups(Req r) {
        List<JSONObject> list = new ArrayList<>();
        for (State.Group g : r.user.groups) list.add(obj("id", g.id, "name", g.name));
        return ok(obj("groups", arr(list)));
    }

    private JSONObject contacts(Req r) {
        List<JSONObject> list = new ArrayList<>();
        for (State.Contact c : r.user.contacts) {
            JSONObject keys = new JSONObject();
            for (int i = 0; i < 3; i++)
                if (c.keys[i] != null)
                    StubServer.put(keys, "key" + (i + 1), obj("body", c.keys[i].body, "id", c.keys[i].id, "fingerprint", c.keys[i].fingerprint));
            list.add(obj("id", c.id, "name", c.name, "groups", arr(c.groups), "email1", c.email1, "email2", c.email2,
                    "email3", c.email3, "phone1", c.phone1, "phone2", c.phone2, "phone3", c.phone3, "address", c.address,
                    "city", c.city, "zip", c.zip, "country", c.country, "keys", keys.length() == 0 ? new JSONArray() : keys));
        }
        return ok(obj("items", arr(list)));
    }

    private JSONObject saveContact(Req r, State.Contact c) {
        c.name = r.need("name");
        c.email1 = r.p("email1", "");
        c.email2 = r.p("email2", "");
        c.email3 = r.p("email3", "");
        c.phone1 = r.p("phone1", "");
        c.phone2 = r.p("phone2", "");
        c.phone3 = r.p("phone3", "");
        c.address = r.p("address", "");
        c.city = r.p("city", "");
        c.zip = r.p("zip", "");
        c.country = r.p("country", "");
        c.groups.clear();
        long g = r.l("group", 0);
        if (g != 0) c.groups.add(group(r, g).id);
        if (c.id == 0) {
            c.id = st.nextId();
            r.user.contacts.add(c);
        }
        return done();
    }

    private JSONObject setKeys(Req r) {
        State.Contact c = contact(r, r.pathId());
        for (int i = 0; i < 3; i++) {
            String body = r.p("key" + (i + 1), "").trim();
            c.keys[i] = body.isEmpty() ? null : key(body, c);
        }
        return done("The keys were saved");
    }

    private JSONObject keyList(Req r) {
        State.Contact c = contact(r, r.pathId());
        List<JSONObject> ids = new ArrayList<>();
        for (State.Key k : c.keys) if (k != null) ids.add(obj("id", k.id, "fingerprint", k.fingerprint));
        return ok(obj("entry_id", c.id, "identifiers", arr(ids)));
    }

    private JSONObject saveGroup(Req r, State.Group g) {
        g.name = r.need("name");
        if (g.id == 0) {
            g.id = st.nextId();
            r.user.groups.add(g);
        }
        return done();
    }

    private JSONObject deleteGroup(Req r) {
        State.Group g = group(r, r.l("id"));
        r.user.groups.remove(g);
        for (State.Contact c : r.user.contacts) c.groups.remove(g.id);
        return done();
    }

    /** A key slot: the key's e-mail and fingerprint read with SpongyCastle, or the contact's email1 and SHA-1 of the text. */
    static State.Key key(String body, State.Contact c) {
        State.Key k = new State.Key();
        k.body = body;
        k.id = c.email1;
        try {
            Iterator<PGPPublicKeyRing> rings = new BcPGPPublicKeyRingCollection(
                    PGPUtil.getDecoderStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))).getKeyRings();
            PGPPublicKey master = rings.next().getPublicKey();
            k.fingerprint = hex(master.getFingerprint());
            Iterator<?> uids = master.getUserIDs();
            if (uids.hasNext()) k.id = State.bareAddress(uids.next().toString());
        } catch (Exception e) {
            try {
                k.fingerprint = hex(MessageDigest.getInstance("SHA-1").digest(body.getBytes(StandardCharsets.UTF_8)));
            } catch (java.security.NoSuchAlgorithmException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return k;
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02X", x));
        return b.toString();
    }

    private State.Signature signature(Req r) {
        State.Signature s = r.user.signature(r.l("id"));
        if (s == null) throw new Fail("No such signature");
        return s;
    }

    private State.Contact contact(Req r, long id) {
        State.Contact c = r.user.contact(id);
        if (c == null) throw new Fail("No such contact");
        return c;
    }

    private State.Group group(Req r, long id) {
        State.Group g = r.user.group(id);
        if (g == null) throw new Fail("No such group");
        return g;
    }
}
