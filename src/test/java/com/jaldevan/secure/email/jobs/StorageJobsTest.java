/*
 * Exercises file storage and shared storage end to end against the stub server. Each test logs in,
 * opens the storage list from the drawer and acts on rows by title. Private helpers turn titles
 * into list positions by adding the header count, since the fragment's adapter holds only items
 * while the ListView also counts its header rows. Folder choices go through chooseFolder, which
 * picks a row in the chooser and hands its result back. Outcomes are checked in the list and in
 * the server's nodes and shares, looked up by the fixed IDs and owners the tests rely on, and the
 * CSE tests encrypt and decrypt with frank's keys to check content.
 */
package com.jaldevan.secure.email.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.elralin.pgp.KeyStore;
import com.elralin.pgp.PGPLib;
import com.jaldevan.secure.email.AppHost;
import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.services.CacheDownloadService;
import com.jaldevan.secure.email.services.FileDecryptorService;
import com.jaldevan.secure.email.ui.activities.FolderChooseActivity;
import com.jaldevan.secure.email.ui.activities.LoginActivity;
import com.jaldevan.secure.email.ui.activities.MainActivity;
import com.jaldevan.secure.email.ui.activities.SharedDataActivity;
import com.jaldevan.secure.email.ui.fragments.OwnersListFragment;
import com.jaldevan.secure.email.ui.fragments.SharedStorageFragment;
import com.jaldevan.secure.email.ui.fragments.StorageFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** J34–J45: file storage and shared storage. */
public class StorageJobsTest extends AppHost {

    @Test
    public void storageListsFoldersFirstThenFilesAndOpensAFolder() {
        MainActivity main = login("alice", "alice123");
        StorageFragment storage = openStorage(main);
        // Folders come before files: the root holds Documents and PasswordSafe, then notes.txt.
        assertEquals(List.of("Documents", "PasswordSafe", "notes.txt"), titles(storage));
        ListView list = storage.getListView();
        // The trash link sits in the list's header, so it is found through the list.
        assertEquals(View.VISIBLE, list.findViewById(R.id.storage_trash).getVisibility());
        list.performItemClick(null, 1, 1); // the header row, beside its links
        // A long press on a header row must not start a selection: the listener returns false and
        // the list stays the same.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
        assertEquals(List.of("Documents", "PasswordSafe", "notes.txt"), titles(storage));
        clickRow(storage, "Documents");
        // Documents is empty at the start, and inside a folder the up link is shown.
        assertEquals(List.of(), titles(storage));
        assertEquals(View.VISIBLE, list.findViewById(R.id.storage_up).getVisibility());
    }

    @Test
    public void createsAFolder() {
        MainActivity main = login("alice", "alice123");
        StorageFragment storage = openStorage(main);
        shadowOf(main).clickMenuItem(R.id.storage_action_new_folder);
        Dialog input = latestDialog();
        type(input, R.id.dialog_input_edit, "Photos");
        click(input, R.id.dialog_input_ok);
        waitFor("the new folder", () -> titles(storage).contains("Photos"));
        // The new folder is placed among the folders, ahead of the file.
        assertEquals(List.of("Documents", "PasswordSafe", "Photos", "notes.txt"), titles(storage));

        clickRow(storage, "Documents");
        shadowOf(main).clickMenuItem(R.id.storage_action_add_file);
        // The add-file picker is opened and cancelled. The current folder must stay as it was, so
        // the folder made next still goes inside Documents, ID 101.
        shadowOf(main).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(main).clickMenuItem(R.id.storage_action_new_folder);
        input = latestDialog();
        type(input, R.id.dialog_input_edit, "Scans");
        click(input, R.id.dialog_input_ok);
        waitForServer("the new folder", state -> node("Scans") != null);
        assertEquals(101, node("Scans").parent);
    }

    @Test
    public void renamesAFile() {
        MainActivity main = login("alice", "alice123");
        StorageFragment storage = openStorage(main);
        select(storage, "notes.txt");
        clickActionItem(storage, R.id.storage_context_menu_edit);
        Dialog input = latestDialog();
        // The rename dialog opens with the current name filled in, and node 102 is notes.txt on
        // the server.
        assertEquals("notes.txt", ((TextView) input.findViewById(R.id.dialog_input_edit)).getText().toString());
        type(input, R.id.dialog_input_edit, "shopping.txt");
        click(input, R.id.dialog_input_ok);
        waitFor("the new name", () -> titles(storage).contains("shopping.txt"));
        assertEquals("shopping.txt", server.state.nodes.get(102L).title);
    }

    @Test
    public void movesAndCopiesFilesIntoAFolder() {
        MainActivity main = login("alice", "alice123");
        StorageFragment storage = openStorage(main);
        select(storage, "notes.txt");
        clickActionItem(storage, R.id.storage_context_menu_copy);
        chooseFolder(main, "Documents");
        waitForServer("the copy", state -> state.children(101).size() == 1);
        settle();
        // A copy leaves the source in place: the root list still shows notes.txt, and Documents
        // gets one child.
        assertEquals(List.of("Documents", "PasswordSafe", "notes.txt"), titles(storage));

        select(storage, "notes.txt");
        clickActionItem(storage, R.id.storage_context_menu_move);
        chooseFolder(main, "Documents");
        waitFor("the move", () -> !titles(storage).contains("notes.txt"));
        // Moving sets node 102's parent to Documents, which now holds both the copy and the moved
        // file.
        assertEquals(101, server.state.nodes.get(102L).parent);
        assertEquals(2, server.state.children(101).size());
    }

    @Test
    public void copiesIntoTheTopFolderAfterGoingUpToIt() {
        MainActivity main = login("alice", "alice123");
        StorageFragment storage = openStorage(main);
        select(storage, "notes.txt");
        clickActionItem(storage, R.id.storage_context_menu_copy);
        FolderChooseActivity chooser = next(FolderChooseActivity.class);
        ListView list = chooser.findViewById(R.id.dialog_folder_chooser_list);
        // Row 0 of the chooser is not a folder, so Documents is at row 1 and the wait needs more
        // than one row.
        waitFor("the folders", () -> list.getAdapter().getCount() > 1);
        assertEquals("Documents", ((StorageObject) list.getAdapter().getItem(1)).getInfo().getTitle());
        list.performItemClick(null, 1, 1);
        settle();
        // Going up from Documents and confirming chooses the top folder, so the copy must land
        // there.
        click(chooser, R.id.storage_up);
        click(chooser, R.id.activity_folder_chooser_ok);
        returnResult(main, chooser);
        // The wait adds up both folders so it ends once the copy is stored anywhere. The next
        // check rules out Documents.
        waitForServer("the copy", state -> state.children(101).size() + state.children(state.user("alice").rootFolder).size() == 5);
        assertEquals(0, server.state.children(101).size());
    }

    @Test
    public void deletesToTrashRestoresAndDeletesForGood() {
        MainActivity main = login("alice", "alice123");
        StorageFragment storage = openStorage(main);
        select(storage, "notes.txt");
        // a folder made on another device comes in while the user is away, above the checked file
        State.Node archive = new State.Node();
        archive.id = server.state.nextId();
        archive.owner = 1;
        archive.parent = server.state.user("alice").rootFolder;
        archive.title = "Archive";
        archive.dir = true;
        synchronized (server.state) {
            server.state.nodes.put(archive.id, archive);
        }
        // Starting a bare Activity, finishing it and going back to main takes main out of the
        // foreground and back again, after which the list shows Archive.
        start(Activity.class, null).finish();
        back(main);
        waitFor("the new folder", () -> titles(storage).contains("Archive"));
        // The delete must still hit notes.txt, the checked file, even though Archive now sits
        // above it and shifts the rows.
        clickActionItem(storage, R.id.storage_context_menu_delete);
        waitFor("the file to leave", () -> !titles(storage).contains("notes.txt"));
        // A delete from the normal list only marks node 102 trashed, so the trash view lists it
        // next.
        assertTrue(server.state.nodes.get(102L).trashed);

        click(storage.getListView(), R.id.storage_trash);
        waitFor("the trash", () -> titles(storage).contains("notes.txt"));
        select(storage, "notes.txt");
        // Moving a trashed file out of the trash restores it: the trash view empties and the flag
        // is cleared.
        clickActionItem(storage, R.id.storage_context_menu_move);
        chooseFolder(main, "Documents");
        waitFor("the restore", () -> titles(storage).isEmpty());
        assertFalse(server.state.nodes.get(102L).trashed);

        click(storage.getListView(), R.id.storage_up);
        clickRow(storage, "Documents");
        waitFor("the restored file", () -> titles(storage).contains("notes.txt"));
        select(storage, "notes.txt");
        clickActionItem(storage, R.id.storage_context_menu_delete);
        waitFor("the file to leave", () -> titles(storage).isEmpty());
        click(storage.getListView(), R.id.storage_up);
        click(storage.getListView(), R.id.storage_trash);
        waitFor("the trash", () -> titles(storage).contains("notes.txt"));
        select(storage, "notes.txt");
        // A second delete, from the trash, removes the node from the server altogether.
        clickActionItem(storage, R.id.storage_context_menu_delete);
        waitFor("the file to go", () -> titles(storage).isEmpty());
        assertFalse(server.state.nodes.containsKey(102L));
    }

    @Test
    public void uploadsAFileEncryptedFirstForACseUser() throws Exception {
        // The file is written to the app's files dir for the later picker and copied into the
        // public JaldevanDownloads folder, which the FileProvider uri below points into.
        File picked = new File(app.getExternalFilesDir(null), "todo.txt");
        Files.write(picked.toPath(), "Call the plumber.\n".getBytes(StandardCharsets.UTF_8));
        File shared = new File(Environment.getExternalStoragePublicDirectory("JaldevanDownloads"), "todo.txt");
        shared.getParentFile().mkdirs();
        Files.copy(picked.toPath(), shared.toPath());
        MainActivity main = login("alice", "alice123");
        StorageFragment storage = openStorage(main);
        shadowOf(main).clickMenuItem(R.id.storage_action_add_file);
        Intent request = shadowOf(app).getNextStartedActivity();
        // The add-file request accepts any type.
        assertEquals("*/*", request.getType());
        // as most pickers do, this one hands over a content uri
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(app, app.getPackageName(), shared)));
        // The result is handled on the main looper, which is idled so the upload starts before the
        // wait.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the upload", () -> titles(storage).contains("todo.txt"));
        // For a user without CSE, the server keeps the plain bytes.
        assertEquals("Call the plumber.\n", new String(node("todo.txt").bytes, StandardCharsets.UTF_8));

        logout(main);
        main = loginCse("frank", "frank123");
        StorageFragment frankStorage = openStorage(main);
        shadowOf(main).clickMenuItem(R.id.storage_action_add_file);
        pickFile(main, picked);
        waitFor("the encrypted upload", () -> titles(frankStorage).contains("todo.txt"));
        // The node owned by 6 is frank's upload. It must reach the server as a PGP message that
        // only his private key opens.
        State.Node node = node("todo.txt", 6);
        assertTrue(new String(node.bytes, StandardCharsets.UTF_8).startsWith("-----BEGIN PGP MESSAGE-----"));
        assertEquals("Call the plumber.\n", decryptForFrank(node.bytes));
    }

    @Test
    public void downloadsAndOpensAFileDecryptedForACseUser() throws Exception {
        MainActivity main = login("alice", "alice123");
        StorageFragment storage = openStorage(main);
        select(storage, "notes.txt");
        clickActionItem(storage, R.id.storage_context_menu_download);
        // playDownloadAndOpen returns the uri the app opened, and for alice the file is plain
        // text.
        assertEquals("Alice's notes: buy milk.\n", read(playDownloadAndOpen()));

        logout(main);
        // Node 602 is given ciphertext made with frank's key, so his download must be decrypted
        // before it is opened.
        server.state.nodes.get(602L).bytes = encryptForFrank("Frank's secret notes.\n");
        main = loginCse("frank", "frank123");
        storage = openStorage(main);
        select(storage, "notes.txt");
        clickActionItem(storage, R.id.storage_context_menu_download);
        assertEquals("Frank's secret notes.\n", read(playDownloadAndOpen()));
    }

    @Test
    public void filesMarkedOfflineAreCachedAndOpenAfterAnOfflineLogin() throws IOException {
        MainActivity main = login("alice", "alice123");
        StorageFragment storage = openStorage(main);
        select(storage, "notes.txt");
        clickActionItem(storage, R.id.storage_context_menu_mark_offline);
        // Marking a file offline starts the cache service, which is run once it has been started.
        runWhenStarted(CacheDownloadService.class);
        settle();
        // The cache keeps each offline file in the app's private offline_files dir, named by its
        // node ID, here 102.
        File cached = new File(app.getDir("offline_files", Context.MODE_PRIVATE), "102");
        assertTrue(cached.exists());
        // Files kept offline are drawn in blue.
        assertEquals(Color.BLUE, rowTitle(storage, "notes.txt").getCurrentTextColor());

        LoginActivity login = logout(main);
        ((Switch) login.findViewById(R.id.activity_login_switch_offline)).setChecked(true);
        type(login, R.id.activity_login_editText_login, "alice");
        type(login, R.id.activity_login_editText_password, "alice123");
        click(login, R.id.activity_login_button_login);
        main = next(MainActivity.class);
        storage = openStorage(main);
        // With the offline switch on, login still leads to main, and the list still marks the file
        // as kept offline.
        assertEquals(Color.BLUE, rowTitle(storage, "notes.txt").getCurrentTextColor());
        select(storage, "notes.txt");
        clickActionItem(storage, R.id.storage_context_menu_download);
        // Opening the cached file goes through FileDecryptorService, and the viewed uri must serve
        // the cached text.
        runWhenStarted(FileDecryptorService.class);
        assertEquals("Alice's notes: buy milk.\n", read(viewedUri()));
    }

    @Test
    public void browsesFilesSharedWithMeByOwner() {
        MainActivity main = login("alice", "alice123");
        StorageFragment storage = openStorage(main);
        SharedStorageFragment shared = openShare(storage, "bob@local");
        FragmentActivity activity = shared.getActivity();
        // Only Documents is shared by bob@local. Inside it, plan.txt shows up once the folder has
        // loaded.
        assertEquals(List.of("Documents"), titles(shared));
        clickRow(shared, "Documents");
        waitFor("the shared folder", () -> titles(shared).contains("plan.txt"));
        click(shared.getListView(), R.id.storage_up);
        assertEquals(List.of("Documents"), titles(shared));
        // Going up from the top of a share returns to the owners list.
        click(shared.getListView(), R.id.storage_up);
        settle();
        assertTrue(shown(activity) instanceof OwnersListFragment);
    }

    @Test
    public void sharesAFileWithAnotherUserWhoThenSeesIt() {
        MainActivity main = login("alice", "alice123");
        StorageFragment storage = openStorage(main);
        select(storage, "notes.txt");
        clickActionItem(storage, R.id.storage_context_menu_share);
        Dialog users = latestDialog();
        click(users, R.id.button_ok);
        // OK with no user name is refused with the empty-field toast.
        assertEquals(app.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        ListView rows = users.findViewById(android.R.id.list);
        // The name is typed into row 0's view as the adapter builds it.
        View row = rows.getAdapter().getView(0, null, rows);
        ((TextView) row.findViewById(R.id.dialog_user_list_edit_name)).setText("bob@local");
        click(users, R.id.button_ok);
        // The share must link node 102 to user ID 2.
        waitForServer("the share", state -> state.shares.stream().anyMatch(share -> share.fileId == 102 && share.target == 2));
        // Reopening the storage list reloads it, and the shared hint then shows on the file's row.
        StorageFragment reloaded = openStorage(main);
        waitFor("the shared hint", () -> app.getString(R.string.shared_hint).equals(
                ((TextView) row(reloaded, "notes.txt").findViewById(R.id.storage_list_item_shared)).getText().toString()));

        logout(main);
        main = login("bob", "bob123");
        SharedStorageFragment shared = openShare(openStorage(main), "alice@local");
        // Signed in as bob, the file appears in alice's share.
        assertEquals(List.of("notes.txt"), titles(shared));
    }

    @Test
    public void copiesAndMovesFilesOutOfAShareAndUnsharesIt() {
        MainActivity main = login("alice", "alice123");
        SharedStorageFragment shared = openShare(openStorage(main), "bob@local");
        SharedDataActivity activity = (SharedDataActivity) shared.getActivity();
        clickRow(shared, "Documents");
        waitFor("the shared folder", () -> titles(shared).contains("plan.txt"));
        select(shared, "plan.txt");
        clickActionItem(shared, R.id.menu_shared_data_contextual_copy);
        // A null title picks no row, so the copy goes to the chooser's top folder. A node named
        // plan.txt with owner 1 appears, and the share still lists the original.
        chooseFolder(activity, null);
        waitForServer("the copy", state -> node("plan.txt") != null);
        settle();
        assertEquals(List.of("plan.txt"), titles(shared));

        select(shared, "plan.txt");
        clickActionItem(shared, R.id.menu_shared_data_contextual_move);
        chooseFolder(activity, "Documents");
        waitFor("the file to leave", () -> titles(shared).isEmpty());
        assertEquals(1, server.state.children(101).size());
        assertEquals(101, server.state.nodes.get(204L).parent);
        // Moving out of the share puts node 204 in Documents and gives it owner 1.
        assertEquals(1, server.state.nodes.get(204L).owner);

        click(shared.getListView(), R.id.storage_up);
        select(shared, "Documents");
        clickActionItem(shared, R.id.menu_shared_data_contextual_unshare);
        // Unsharing the shared folder removes the last share.
        waitForServer("the unshare", state -> state.shares.isEmpty());
    }

    /** Chooses a folder, or the root for null, and hands the choice back to the caller. */
    private void chooseFolder(Activity caller, String title) {
        FolderChooseActivity chooser = next(FolderChooseActivity.class);
        ListView list = chooser.findViewById(R.id.dialog_folder_chooser_list);
        waitFor("the folders", () -> list.getAdapter().getCount() > 1);
        // Rows start at 1 because row 0 is not a folder. Every row whose title matches is clicked,
        // and with a null title the loop does not run.
        for (int i = 1; title != null && i < list.getAdapter().getCount(); i++) {
            if (title.equals(((StorageObject) list.getAdapter().getItem(i)).getInfo().getTitle())) {
                list.performItemClick(null, i, i);
            }
        }
        settle();
        click(chooser, R.id.activity_folder_chooser_ok);
        // returnResult passes the chooser's result on to the caller.
        returnResult(caller, chooser);
    }

    private static TextView rowTitle(StorageFragment storage, String title) {
        return row(storage, title).findViewById(R.id.storage_list_item_text);
    }

    private static View row(StorageFragment storage, String title) {
        ListView list = storage.getListView();
        // The view is built for index plus header count. A missing title gives indexOf -1, which
        // is one position before the first item.
        return list.getAdapter().getView(titles(storage).indexOf(title) + list.getHeaderViewsCount(), null, list);
    }

    private SharedStorageFragment openShare(StorageFragment storage, String owner) {
        click(storage.getListView(), R.id.storage_shared);
        SharedDataActivity activity = next(SharedDataActivity.class);
        OwnersListFragment owners = (OwnersListFragment) shown(activity);
        waitFor("the owners", () -> !owners.getListAdapter().isEmpty());
        ListView list = owners.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Owners are matched by the text their items return from toString, and every match is
            // clicked.
            if (owner.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        settle();
        SharedStorageFragment shared = (SharedStorageFragment) shown(activity);
        // After settle the activity shows the owner's files, and the wait needs at least one.
        waitFor("the shared files", () -> !shared.getListAdapter().isEmpty());
        return shared;
    }

    /** The file behind the app's FileProvider uri, which serves the folder JaldevanDownloads. */
    private static String read(Uri uri) throws IOException {
        // The first path segment names the FileProvider path, and the last one is the file name
        // inside JaldevanDownloads.
        assertEquals("jaldevan_downloads", uri.getPathSegments().get(0));
        File file = new File(Environment.getExternalStoragePublicDirectory("JaldevanDownloads"), uri.getLastPathSegment());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private State.Node node(String title) {
        return node(title, 1);
    }

    private State.Node node(String title, long owner) {
        // A linear scan of all nodes: the first with that owner and title wins, so with two such
        // nodes the result follows the map's order. Null means none matched.
        for (State.Node node : server.state.nodes.values()) {
            if (node.owner == owner && node.title.equals(title)) {
                return node;
            }
        }
        return null;
    }

    private byte[] encryptForFrank(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encrypts with frank's public key from the server state, storing notes.txt as the file
        // name with the data.
        new PGPLib().encryptStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "notes.txt",
                new ByteArrayInputStream(server.state.user("frank").publicKey.getBytes(StandardCharsets.UTF_8)), out, true, true);
        return out.toByteArray();
    }

    private String decryptForFrank(byte[] armored) throws Exception {
        KeyStore keys = new KeyStore();
        // Frank's private key is loaded from privateKeyFile with his login password, which is then
        // used again to unlock it.
        keys.importPrivateKey(privateKeyFile("frank").getPath(), "frank123");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PGPLib().decryptStream(new ByteArrayInputStream(armored), keys, "frank123", out);
        return out.toString("UTF-8");
    }

    private StorageFragment openStorage(MainActivity main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        settle();
        // Drawer row 0 opens storage, and the fragment is found in content_frame.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        waitFor("the storage", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StorageFragment);
        StorageFragment storage = (StorageFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The wait needs a non-empty list, so this helper only suits a root that has items.
        waitFor("the files", () -> storage.getListAdapter() != null && !storage.getListAdapter().isEmpty());
        settle();
        return storage;
    }

    private static List<String> titles(ListFragment storage) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = storage.getListAdapter();
        // Titles come from the fragment's adapter, which has no header rows, so ListView positions
        // need the header count added.
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((StorageObject) adapter.getItem(i)).getInfo().getTitle());
        }
        return titles;
    }

    private void clickRow(ListFragment storage, String title) {
        ListView list = storage.getListView();
        int position = titles(storage).indexOf(title) + list.getHeaderViewsCount();
        // A null view is enough for performItemClick, and settle lets the opened folder finish
        // loading.
        list.performItemClick(null, position, position);
        settle();
    }

    private void select(ListFragment storage, String title) {
        ListView list = storage.getListView();
        int position = titles(storage).indexOf(title) + list.getHeaderViewsCount();
        // The long-click listener is called directly with the computed position. The main looper
        // is then idled so the contextual bar gets set up.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View parent, int id) {
        // Clicks a view found under any parent, such as the list's header links, then idles the
        // main looper so posted work runs before the next step.
        parent.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
