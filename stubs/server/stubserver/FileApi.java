// Stand-in for the app's backend server: file storage (list, trash, move, copy, delete, create, rename,
// download tokens, uploads, info) and sharing between users.
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.done;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.success;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class FileApi {
    /** Shared listings give each item the id SHARE_NODE + file id, above every owner (user) id. */
    static final long SHARE_NODE = 1_000_000;
    private final State st;

    FileApi(StubServer srv) {
        st = srv.state;
        srv.route("/json/file/index", r -> items(visibleChildren(readable(r, r.l("parent"))), false));
        srv.route("/json/file/trash", this::trash);
        srv.route("/json/file/move", this::move);
        srv.route("/json/file/copy", this::copy);
        srv.route("/json/file/delete", this::delete);
        srv.route("/json/file/create", this::create);
        srv.route("/json/file/edit", this::edit);
        srv.route("/json/file/download", this::download);
        srv.route("/json/file/upload", this::upload);
        srv.route("/json/file/info", this::info);
        srv.route("/json/file/shared", this::owners);
        srv.route("/json/file/shared/parent", this::shared);
        srv.route("/json/file/share", this::share);
        srv.route("/json/file/delete-share", this::unshare);
    }

    private JSONObject trash(Req r) {
        List<State.Node> list = new ArrayList<>();
        for (State.Node n : st.nodes.values()) if (n.owner == r.user.uid && n.trashed) list.add(n);
        return items(list, false);
    }

    private JSONObject move(Req r) {
        State.Node to = folder(r, r.l("to"));
        for (State.Node n : nodes(r)) {
            checkTarget(n, to);
            if (n.owner != r.user.uid) take(n, r.user.uid); // someone else's shared item becomes the user's
            n.parent = to.id;
            n.trashed = false;
            n.updatedAt = State.now();
        }
        return done();
    }

    private JSONObject copy(Req r) {
        State.Node to = folder(r, r.l("to"));
        for (State.Node n : nodes(r)) {
            checkTarget(n, to);
            copyTree(n, to.id, r.user.uid);
        }
        return done();
    }

    private JSONObject delete(Req r) {
        for (State.Node n : nodes(r)) {
            if (n.owner != r.user.uid) throw new Fail("Only the owner can delete " + n.title);
            if (n.id == r.user.rootFolder) throw new Fail("The root folder cannot be deleted");
            if (r.on("fully")) purge(n);
            else n.trashed = true;
        }
        return done();
    }

    private JSONObject create(Req r) {
        State.Node parent = folder(r, r.l("parent"));
        State.Node n = st.newNode(st.nextId(), r.user.uid, parent.id, r.need("title"), true, null);
        return success(true, obj("file", json(n)));
    }

    private JSONObject edit(Req r) {
        State.Node n = mine(r, r.l("id"));
        n.title = r.need("title");
        n.updatedAt = State.now();
        return done();
    }

    private JSONObject download(Req r) {
        State.Node n = readable(r, r.l("id"));
        if (n.dir) throw new Fail("A folder cannot be downloaded");
        State.Download d = new State.Download();
        d.fileId = n.id;
        d.expires = State.now() + 1800;
        String token = Long.toHexString(State.RANDOM.nextLong()) + Long.toHexString(State.RANDOM.nextLong());
        st.downloads.put(token, d);
        return ok(obj("url", st.baseUrl + "/dl/" + token));
    }

    private JSONObject upload(Req r) {
        StubServer.Part part = r.files.get("file");
        if (part == null) throw new Fail("No file was sent");
        State.Node n;
        if (r.has("file_id")) {
            n = mine(r, r.l("file_id"));
            if (n.dir) throw new Fail("A folder cannot be overwritten");
            n.bytes = part.bytes;
            n.updatedAt = State.now();
        } else {
            State.Node parent = folder(r, r.l("parent"));
            n = st.newNode(st.nextId(), r.user.uid, parent.id, part.filename.isEmpty() ? "upload" : part.filename, false, part.bytes);
            n.hidden = r.on("is_hidden");
        }
        return success(true, obj("file", json(n)));
    }

    private JSONObject info(Req r) {
        if (!"summary".equals(r.p("storage"))) return ok(json(readable(r, r.l("id"))));
        long total = 0;
        for (State.Node n : st.nodes.values()) if (n.owner == r.user.uid) total += n.bytes.length;
        JSONObject root = json(st.nodes.get(r.user.rootFolder));
        StubServer.put(root, "size", total);
        StubServer.put(root, "short_size", shortSize(total));
        return ok(root);
    }

    private JSONObject owners(Req r) {
        Map<Long, JSONObject> owners = new LinkedHashMap<>();
        for (State.Share s : st.shares) {
            State.Node n = st.nodes.get(s.fileId);
            if (s.target == r.user.uid && n != null && !st.inTrash(n))
                owners.put(s.owner, obj("id", s.owner, "owner", st.users.get(s.owner).address));
        }
        return ok(obj("items", arr(owners.values())));
    }

    private JSONObject shared(Req r) {
        long x = r.pathId();
        List<State.Node> list = new ArrayList<>();
        if (x < SHARE_NODE) {
            for (State.Share s : st.shares) {
                State.Node n = st.nodes.get(s.fileId);
                if (s.owner == x && s.target == r.user.uid && n != null && !st.inTrash(n) && !list.contains(n)) list.add(n);
            }
        } else {
            State.Node folder = st.nodes.get(x - SHARE_NODE);
            if (folder == null || !folder.dir || !st.sharedTo(folder, r.user.uid)) throw new Fail("No such shared folder");
            list = visibleChildren(folder);
        }
        return items(list, true);
    }

    private JSONObject share(Req r) {
        List<State.User> targets = new ArrayList<>();
        for (String email : r.list("user[]")) {
            State.User u = st.user(State.bareAddress(email));
            if (u == null) throw new Fail("Unknown user " + email);
            if (u != r.user) targets.add(u);
        }
        for (State.Node n : nodes(r)) {
            if (n.owner != r.user.uid) throw new Fail("Only the owner can share " + n.title);
            for (State.User u : targets) {
                boolean exists = false;
                for (State.Share s : st.shares) exists |= s.fileId == n.id && s.target == u.uid;
                if (exists) continue;
                State.Share s = new State.Share();
                s.id = st.nextId();
                s.fileId = n.id;
                s.owner = r.user.uid;
                s.target = u.uid;
                st.shares.add(s);
            }
        }
        return done();
    }

    private JSONObject unshare(Req r) {
        for (String id : r.list("cb_list[]"))
            st.shares.removeIf(s -> String.valueOf(s.fileId).equals(id) && (s.owner == r.user.uid || s.target == r.user.uid));
        return done();
    }

    // ---- helpers ----

    private JSONObject items(List<State.Node> list, boolean sharedView) {
        List<JSONObject> items = new ArrayList<>();
        for (State.Node n : list) {
            JSONObject o = json(n);
            if (sharedView) { // a recipient sees neither the owner's share list nor the own ids
                o.remove("shared_with");
                o.remove("shared_ids");
                StubServer.put(o, "file_id", n.id);
                StubServer.put(o, "id", SHARE_NODE + n.id);
            }
            items.add(o);
        }
        return ok(obj("items", arr(items)));
    }

    /** FILE: the owner's view lists the addresses and share ids it is shared with. */
    JSONObject json(State.Node n) {
        List<String> with = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (State.Share s : st.shares)
            if (s.fileId == n.id) {
                with.add(st.users.get(s.target).address);
                ids.add(s.id);
            }
        JSONObject o = obj("id", n.id, "is_dir", StubServer.yn(n.dir), "mime_type", n.mime, "title", n.title,
                "short_size", n.dir ? "" : shortSize(n.bytes.length), "updated_at", n.updatedAt,
                "shared_with", arr(with), "shared_ids", arr(ids));
        if (!n.dir) StubServer.put(o, "size", n.bytes.length);
        return o;
    }

    static String shortSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return Math.round(bytes / 1024.0) + " KB";
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
    }

    private List<State.Node> visibleChildren(State.Node folder) {
        List<State.Node> r = new ArrayList<>();
        for (State.Node n : st.children(folder.id)) if (!n.hidden && !n.trashed) r.add(n);
        return r;
    }

    private List<State.Node> nodes(Req r) {
        List<State.Node> list = new ArrayList<>();
        for (String id : r.list("cb_list[]")) {
            try {
                list.add(readable(r, Long.parseLong(id.trim())));
            } catch (NumberFormatException e) {
                throw new Fail("Invalid id " + id);
            }
        }
        return list;
    }

    /** A node of the user, or one a share gives the user access to. */
    private State.Node readable(Req r, long id) {
        State.Node n = st.nodes.get(id);
        if (n == null || (n.owner != r.user.uid && !st.sharedTo(n, r.user.uid))) throw new Fail("No such file or folder");
        return n;
    }

    private State.Node mine(Req r, long id) {
        State.Node n = st.nodes.get(id);
        if (n == null || n.owner != r.user.uid) throw new Fail("No such file or folder");
        return n;
    }

    private State.Node folder(Req r, long id) {
        State.Node n = mine(r, id);
        if (!n.dir) throw new Fail(n.title + " is not a folder");
        return n;
    }

    private void checkTarget(State.Node n, State.Node to) {
        for (State.Node x = to; x != null; x = st.nodes.get(x.parent))
            if (x.id == n.id) throw new Fail(n.title + " cannot go into itself");
    }

    private void copyTree(State.Node n, long parent, long owner) {
        State.Node c = st.newNode(st.nextId(), owner, parent, n.title, n.dir, n.bytes.clone());
        c.mime = n.mime;
        c.hidden = n.hidden;
        for (State.Node child : st.children(n.id)) if (!child.trashed) copyTree(child, c.id, owner);
    }

    /** Hands a subtree to a new owner; the shares of the old one go with it. */
    private void take(State.Node n, long owner) {
        n.owner = owner;
        st.shares.removeIf(s -> s.fileId == n.id);
        for (State.Node child : st.children(n.id)) take(child, owner);
    }

    private void purge(State.Node n) {
        for (State.Node child : st.children(n.id)) purge(child);
        st.nodes.remove(n.id);
        st.shares.removeIf(s -> s.fileId == n.id);
    }
}
