// Stand-in for the app's backend server: datacenters, registration, login with its verification steps
// (images, SMS, CSE challenge), logout, session refresh, device tokens, CSE alias keys and key sharing.
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.done;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.success;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthApi {
    private final State st;

    AuthApi(StubServer srv) {
        st = srv.state;
        srv.openRoute("/json/auth/get-datacenters", this::datacenters);
        srv.openRoute("/json/auth/register", this::register);
        srv.openRoute("/json/auth/login", this::login);
        srv.openRoute("/json/auth/login-confirm", this::confirm);
        srv.openRoute("/json/auth/logout", this::logout);
        srv.route("/json/auth/session-refresh", r -> ok(new JSONObject()));
        srv.ownTokenRoute("/json/auth/register-notifications", false, this::registerDevice);
        srv.route("/json/auth/set-alias-keys", this::aliasKeys);
        srv.route("/json/cse/share-key", this::shareKey);
        srv.ownTokenRoute("/json/cse/get-shared-key", true, this::sharedKey);
    }

    private JSONObject datacenters(StubServer.Req r) {
        return ok(obj("datacenters", arr(List.of(obj("id", st.datacenterId, "name", st.datacenterName, "url", st.baseUrl)))));
    }

    private JSONObject register(StubServer.Req r) throws Exception {
        JSONObject fields = new JSONObject();
        String login = r.p("login", "").trim().toLowerCase();
        String password = r.p("password", "");
        if (!login.matches("[a-z0-9][a-z0-9._-]{1,31}"))
            fields.put("login", arr(List.of("The login needs 2 to 32 letters, digits, '.', '_' or '-'")));
        else if (st.user(login) != null || st.userByAddress(login + "@" + st.domain) != null)
            fields.put("login", arr(List.of("Login already taken")));
        if (r.p("firstName", "").trim().isEmpty()) fields.put("firstName", arr(List.of("The first name is required")));
        if (password.isEmpty()) fields.put("password", arr(List.of("The password is required")));
        else if (!r.on("use_simple_password") && password.length() < 8)
            fields.put("password", arr(List.of("The password needs at least 8 characters")));
        if (!password.equals(r.p("passwordConfirm", ""))) fields.put("passwordConfirm", arr(List.of("The passwords differ")));
        if (!"1".equals(r.p("agree"))) fields.put("agree", arr(List.of("Please accept the terms")));
        if (fields.length() > 0) return success(false, fields, "Registration failed");
        State.User u = st.addUser(obj("login", login, "password", password, "first_name", r.p("firstName").trim(),
                "last_name", r.p("lastName", "").trim(), "email", r.p("email", "").trim()));
        return done("Your account " + u.address + " is ready. You can log in now.");
    }

    private JSONObject login(StubServer.Req r) {
        State.Session s = r.session;
        s.uid = 0;
        s.pendingUid = 0;
        s.phrases = null;
        State.User u = st.user(r.p("login", "").trim());
        if (u == null) return refused("Wrong login or password");
        if (!r.has("password")) { // the CSE login sends only the login
            if (!u.cse) return refused("This account does not use client-side encryption");
            s.pendingUid = u.uid;
            s.phrases = new ArrayList<>();
            List<String> encrypted = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                s.phrases.add("phrase-" + State.randomToken(3));
                encrypted.add(State.encryptTo(u.publicKey, s.phrases.get(i), "challenge"));
            }
            return step("decrypt", obj("cse_encrypted", arr(encrypted)), "Decrypt the challenge with your private key");
        }
        String password = r.p("password", "");
        String sharedKey = u.keyShares.remove(password);
        if (sharedKey != null) return success(true, obj("key", sharedKey), "A private key was shared with this device");
        if (!u.password.equals(password)) return refused("Wrong login or password");
        if (u.cse) return refused("This account uses client-side encryption: log in with CSE");
        boolean images = u.mode.equals("images") || u.mode.equals("sms_image");
        boolean sms = u.mode.equals("sms") || u.mode.equals("sms_image");
        if (!images && !sms) return welcome(s, u);
        s.pendingUid = u.uid;
        s.imageKey = images ? u.imageKey : 0;
        s.smsCode = null;
        if (sms) {
            s.smsCode = u.smsCode = String.format("%06d", State.RANDOM.nextInt(1000000));
            // The code is only printed to standard output and stored in u.smsCode; no SMS reaches
            // the phone, although the reply tells the user the code was sent by SMS.
            System.out.println("[server stand-in] SMS to " + u.login + " (" + u.phone + "): login code " + s.smsCode);
        }
        JSONObject extra = new JSONObject();
        if (images) {
            List<JSONObject> list = new ArrayList<>();
            for (State.Image im : st.images.values()) list.add(obj("key", im.key, "image", "/verify/" + im.key + ".png"));
            StubServer.put(extra, "images", arr(list));
        }
        return step(u.mode, extra, sms ? (images ? "Enter the SMS code and pick your image" : "Enter the code sent by SMS")
                : "Pick your image");
    }

    private JSONObject confirm(StubServer.Req r) {
        State.Session s = r.session;
        State.User u = st.users.get(s.pendingUid);
        if (u == null) return refused("No login is waiting for confirmation; please log in again");
        s.pendingUid = 0;
        if (r.has("json_params")) {
            JSONArray got = r.json().optJSONArray("cse_decrypted");
            boolean match = s.phrases != null && got != null && got.length() == s.phrases.size();
            for (int i = 0; match && i < got.length(); i++) match = s.phrases.get(i).equals(got.optString(i));
            s.phrases = null;
            return match ? welcome(s, u) : refused("The challenge was not decrypted correctly");
        }
        if (s.phrases != null) return refused("Decrypt the challenge to log in");
        if (s.imageKey != 0 && !String.valueOf(s.imageKey).equals(r.p("image"))) return refused("Wrong image");
        if (s.smsCode != null && !s.smsCode.equals(r.p("codeSMS", "").trim())) return refused("Wrong SMS code");
        return welcome(s, u);
    }

    private JSONObject logout(StubServer.Req r) {
        st.sessions.remove(r.session.id);
        return done("You are logged out");
    }

    private JSONObject registerDevice(StubServer.Req r) {
        r.user.deviceTokens.add(r.need("token"));
        return done();
    }

    private JSONObject aliasKeys(StubServer.Req r) {
        JSONObject j = r.json();
        String password = j.optString("password", "");
        if (!password.isEmpty() && !password.equals(r.user.password)) throw new StubServer.Fail("Wrong password");
        JSONArray keys = j.optJSONArray("keys");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            JSONObject k = keys.optJSONObject(i);
            State.Alias alias = null;
            for (State.Alias a : r.user.aliases) if (a.name.equalsIgnoreCase(k.optString("alias"))) alias = a;
            if (alias == null) throw new StubServer.Fail("Unknown alias " + k.optString("alias"));
            alias.publicKey = k.optString("key");
        }
        return done("The keys were saved");
    }

    private JSONObject shareKey(StubServer.Req r) {
        String token = State.randomToken(4);
        r.user.keyShares.put(token, r.need("key"));
        return success(true, obj("token", token));
    }

    private JSONObject sharedKey(StubServer.Req r) {
        String token = r.p("token", "").trim();
        for (State.User u : st.users.values()) {
            String key = u.keyShares.remove(token);
            if (key != null) return success(true, obj("key", key));
        }
        if (r.user != null && token.equals(r.session.csrf) && !r.user.keyShares.isEmpty()) {
            String last = new ArrayList<>(r.user.keyShares.keySet()).get(r.user.keyShares.size() - 1);
            return success(true, obj("key", r.user.keyShares.remove(last)));
        }
        return success(false, null, "No key is shared under this token");
    }

    /** LOGIN for a completed login: the session belongs to the user and gets a new csrf token. */
    private JSONObject welcome(State.Session s, State.User u) {
        s.uid = u.uid;
        s.csrf = Long.toHexString(State.RANDOM.nextLong()) + Long.toHexString(State.RANDOM.nextLong());
        List<String> newAliases = new ArrayList<>();
        for (State.Alias a : u.aliases) if (u.cse && (a.publicKey == null || a.publicKey.isEmpty())) newAliases.add(a.name);
        JSONObject settings = obj("is_readonly", false, "has_sms", u.hasSms, "root_folder", u.rootFolder,
                "default_signature", u.defaultSignatureId == 0 ? null : u.defaultSignatureId);
        JSONObject response = obj("authenticate", "yes", "messages", arr(List.of("Welcome, " + u.senderName())),
                "settings", settings, "new_cse_aliases", arr(newAliases), "cse_encrypted", new JSONArray(),
                "cse_public_key", u.cse ? u.publicKey : "", "userId", u.uid);
        return obj("result", "ok", "token", s.csrf,
                "server", obj("session_lifetime", u.settings.optInt("timeout", 30) * 60, "session_public_key", ""),
                "response", response);
    }

    private static JSONObject step(String authenticate, JSONObject extra, String message) {
        StubServer.put(extra, "authenticate", authenticate);
        StubServer.put(extra, "messages", arr(List.of(message)));
        return ok(extra);
    }

    private static JSONObject refused(String message) {
        return step("no", new JSONObject(), message);
    }
}
