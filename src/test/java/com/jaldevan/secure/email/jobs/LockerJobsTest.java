/*
 * Exercises the password locker end to end: alice's PasswordSafe folder, node 103 on the stub
 * server, holds .cpl databases that the tests seed with putDatabase, open through the drawer and
 * the databases list, and browse by category and entry. Databases are written and read with
 * LockerSerializer, so a test can put bytes on the server directly and later decode what the app
 * uploaded to compare titles and passwords. The helpers chain in order: openLocker, openDatabase
 * (which also lets SafeDownloadService run), openCategory, openEntry and save. Every entry is
 * placed in the category at ONLINE_ACCOUNTS, so all list and stored checks read that category.
 */
package com.jaldevan.secure.email.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.jaldevan.secure.email.AppHost;
import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.core.JaldevanConstants;
import com.jaldevan.secure.email.locker.LockerSerializer;
import com.jaldevan.secure.email.locker.PasswordLocker;
import com.jaldevan.secure.email.locker.models.Database;
import com.jaldevan.secure.email.locker.models.Entry;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.services.SafeDownloadService;
import com.jaldevan.secure.email.ui.activities.EntryActivity;
import com.jaldevan.secure.email.ui.activities.LockerActivity;
import com.jaldevan.secure.email.ui.activities.MainActivity;
import com.jaldevan.secure.email.ui.fragments.CategoriesFragment;
import com.jaldevan.secure.email.ui.fragments.EntriesFragment;
import com.jaldevan.secure.email.ui.fragments.LockerDatabasesFragment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** J46–J50: the password locker. */
public class LockerJobsTest extends AppHost {

    /**
     * Index of the online accounts category in a database's category list; serialize puts entries
     * there, and the tests tap that row to list them.
     */
    private static final int ONLINE_ACCOUNTS = 6;

    @Test
    public void databasesAreCreatedRenamedAndRemoved() throws Exception {
        // A file of another type in the folder: the list stays empty even though the cached folder
        // holds one item.
        putDatabase("readme.txt"); // a file of another kind, which the locker does not list
        MainActivity main = login("alice", "alice123");
        LockerDatabasesFragment locker = openLocker(main);
        // 103 is the folder id that putDatabase uses as parent, so the locker must resolve the
        // same folder.
        assertEquals(103, PasswordLocker.getInstance().getLockerFolderId());
        assertEquals(List.of(), titles(locker));
        assertEquals(1, CacheManager.getInstance().getFileStorage().getRoot().getFolderByName("PasswordSafe").getContent().size());

        shadowOf(main).clickMenuItem(R.id.menu_password_locker_create);
        type(latestDialog(), R.id.dialog_input_edit, "Home");
        click(latestDialog(), R.id.dialog_input_ok);
        // The dialog takes the bare name; the database appears as Home.cpl under folder 103.
        waitFor("the new database", () -> titles(locker).contains("Home.cpl"));
        assertEquals(103, node("Home.cpl").parent);

        select(locker, "Home.cpl");
        clickActionItem(locker, R.id.menu_password_locker_rename);
        Dialog input = latestDialog();
        // The rename dialog is filled with the name without its .cpl ending.
        assertEquals("Home", ((TextView) input.findViewById(R.id.dialog_input_edit)).getText().toString());
        type(input, R.id.dialog_input_edit, "House");
        click(input, R.id.dialog_input_ok);
        waitFor("the new name", () -> titles(locker).contains("House.cpl"));
        assertEquals("House.cpl", node("House.cpl").title);

        select(locker, "House.cpl");
        clickActionItem(locker, R.id.menu_password_locker_remove);
        confirm();
        waitFor("the database to go", () -> titles(locker).isEmpty());
        // Removal only marks the server node as trashed, so node() still finds it with trashed
        // set.
        assertTrue(node("House.cpl").trashed);
    }

    @Test
    public void aDatabaseThatCouldNotBeOpenedLeavesTheOthersOpenable() throws Exception {
        State.Node old = putDatabase("Old.cpl");
        putDatabase("Personal.cpl", entry("Mail", "alice", "m41l"));
        MainActivity main = login("alice", "alice123");
        LockerDatabasesFragment locker = openLocker(main);
        // Old.cpl vanishes from the server while it is still listed, so tapping it can no longer
        // download it; the node map is changed while holding server.state's lock.
        synchronized (server.state) {
            server.state.nodes.remove(old.id); // another device removed it
        }
        ListView list = locker.getListView();
        // The view argument is null, and the position comes from the current titles so the list
        // order does not matter.
        list.performItemClick(null, titles(locker).indexOf("Old.cpl"), 0);
        settle();

        // the service's process dies while the user taps, and is started again
        ComponentName name = new ComponentName(app, JaldevanService.class);
        // A copy of the bound connections is taken so both loops below walk the same fixed list.
        List<ServiceConnection> connections = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        // Each connection is told the service went away, Personal.cpl is tapped while
        // disconnected, and only then are they reconnected with a fresh binder from
        // service.onBind.
        connections.forEach(connection -> connection.onServiceDisconnected(name));
        list.performItemClick(null, titles(locker).indexOf("Personal.cpl"), 0);
        connections.forEach(connection -> connection.onServiceConnected(name, service.onBind(new Intent(app, JaldevanService.class))));
        settle();

        // Personal.cpl still opens into its nine categories, so the failed Old.cpl did not block
        // it.
        CategoriesFragment categories = (CategoriesFragment) shown(openDatabase(locker, "Personal.cpl"));
        assertEquals(9, categories.getListAdapter().getCount());
    }

    @Test
    public void databaseOpensIntoItsCategoriesAndIsRefreshed() throws Exception {
        State.Node file = putDatabase("Personal.cpl", entry("Mail", "alice", "m41l"));
        MainActivity main = login("alice", "alice123");
        LockerActivity activity = openDatabase(openLocker(main), "Personal.cpl");
        CategoriesFragment categories = (CategoriesFragment) shown(activity);
        assertEquals(9, categories.getListAdapter().getCount());
        ListView list = categories.getListView();
        // Row ONLINE_ACCOUNTS renders the category_online_accounts label, which confirms that the
        // index names that category.
        assertEquals(activity.getString(R.string.category_online_accounts),
                ((TextView) list.getAdapter().getView(ONLINE_ACCOUNTS, null, list)).getText().toString());

        // another device adds an entry, and the opened database grows old: five minutes pass on its clock
        file.bytes = serialize(entry("Mail", "alice", "m41l"), entry("Shop", "alice", "sh0p"));
        // lastUpdate is private, so it is set by reflection to now minus the safe update interval,
        // making the open database due for refresh when a category is opened.
        Field lastUpdate = PasswordLocker.class.getDeclaredField("lastUpdate");
        lastUpdate.setAccessible(true);
        lastUpdate.setLong(PasswordLocker.getInstance(), System.currentTimeMillis() - JaldevanConstants.getSafeUpdateIntervalMsecs());
        EntriesFragment entries = openCategory(activity, ONLINE_ACCOUNTS);
        // Lets the refresh download run; the list then shows both Mail and Shop from the new
        // bytes.
        runWhenStarted(SafeDownloadService.class);
        waitFor("the refreshed entries", () -> titles(entries).size() == 2);
    }

    @Test
    public void entriesOfACategoryAreListedAndSearched() throws Exception {
        putDatabase("Personal.cpl", entry("Mail", "alice", "m41l"), entry("Bank", "alice", "b4nk"), entry("Alibaba", "al", "x"));
        MainActivity main = login("alice", "alice123");
        LockerActivity activity = openDatabase(openLocker(main), "Personal.cpl");
        EntriesFragment entries = openCategory(activity, ONLINE_ACCOUNTS);
        assertEquals(List.of("Mail", "Bank", "Alibaba"), titles(entries));
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_entries_search).getActionView();
        // "BA" matches Bank and Alibaba regardless of case but not Mail, and the filtered rows
        // keep their original order.
        search.setQuery("BA", false);
        waitFor("the filter", () -> titles(entries).size() == 2);
        assertEquals(List.of("Bank", "Alibaba"), titles(entries));
        // Clearing the query brings back all three entries.
        search.setQuery("", false);
        waitFor("all entries", () -> titles(entries).size() == 3);
    }

    @Test
    public void entryIsViewedCopiedEditedCreatedAndDeleted() throws Exception {
        State.Node file = putDatabase("Personal.cpl", entry("Mail", "alice", "m41l"));
        MainActivity main = login("alice", "alice123");
        LockerActivity activity = openDatabase(openLocker(main), "Personal.cpl");
        EntriesFragment entries = openCategory(activity, ONLINE_ACCOUNTS);

        EntryActivity entry = openEntry(entries, "Mail");
        assertEquals("alice", text(entry, R.id.activity_entry_username));
        // Tapping the password field copies the stored password to the system clipboard, read from
        // the primary clip's first item.
        shadowOf((View) entry.findViewById(R.id.activity_entry_password)).checkedPerformClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("m41l", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(entry).clickMenuItem(R.id.menu_entry_edit);
        type(entry, R.id.activity_entry_title, "Webmail");
        // save waits until the entry screen finishes, after which storedTitles decodes the bytes
        // the app wrote back to the node.
        save(activity, entry);
        assertEquals(List.of("Webmail"), titles(entries));
        assertEquals(List.of("Webmail"), storedTitles(file));

        shadowOf(activity).clickMenuItem(R.id.menu_entry_list_add);
        entry = next(EntryActivity.class);
        // An empty title is refused with a toast and the screen stays open.
        shadowOf(entry).clickMenuItem(R.id.menu_entry_save);
        assertEquals(entry.getString(R.string.entry_empty_title_message), ShadowToast.getTextOfLatestToast());
        assertFalse(entry.isFinishing());
        type(entry, R.id.activity_entry_title, "Shop");
        type(entry, R.id.activity_entry_password, "sh0p");
        save(activity, entry);
        // A new entry is stored after the existing ones in the category.
        assertEquals(List.of("Webmail", "Shop"), storedTitles(file));

        entry = openEntry(entries, "Webmail");
        shadowOf(entry).clickMenuItem(R.id.menu_entry_edit);
        // Delete is reached from edit mode and needs the confirm dialog; the screen closes only
        // after the database is saved.
        shadowOf(entry).clickMenuItem(R.id.menu_entry_delete);
        confirm();
        waitFor("the entry to be saved", entry::isFinishing);
        back(activity);
        assertEquals(List.of("Shop"), titles(entries));
        assertEquals(List.of("Shop"), storedTitles(file));
    }

    @Test
    public void generatedPasswordFillsTheEntry() throws Exception {
        State.Node file = putDatabase("Personal.cpl", entry("Mail", "alice", "m41l"));
        MainActivity main = login("alice", "alice123");
        LockerActivity activity = openDatabase(openLocker(main), "Personal.cpl");
        EntryActivity entry = openEntry(openCategory(activity, ONLINE_ACCOUNTS), "Mail");
        shadowOf(entry).clickMenuItem(R.id.menu_entry_edit);
        click(entry, R.id.activity_entry_password_generator);
        // The generator dialog's button_16 writes a 16-character password into the password field.
        click(latestDialog(), R.id.button_16);
        String password = text(entry, R.id.activity_entry_password);
        assertEquals(16, password.length());
        save(activity, entry);
        // The first stored entry carries the generated password, so it reached the uploaded
        // database.
        assertEquals(password, stored(file).getCategories().get(ONLINE_ACCOUNTS).getEntries().get(0).getPassword());
    }

    /**
     * Finds the row by title in the current adapter, taps it with a null view, and returns the
     * EntryActivity it starts.
     */
    private EntryActivity openEntry(EntriesFragment entries, String title) {
        ListView list = entries.getListView();
        int position = titles(entries).indexOf(title);
        list.performItemClick(null, position, position);
        return next(EntryActivity.class);
    }

    /** Saves the entry, which closes once the database is uploaded. */
    private void save(LockerActivity activity, EntryActivity entry) {
        shadowOf(entry).clickMenuItem(R.id.menu_entry_save);
        waitFor("the entry to be saved", entry::isFinishing);
        back(activity);
    }

    /**
     * Returns the current text of the TextView with the given id.
     */
    private static String text(EntryActivity entry, int id) {
        return ((TextView) entry.findViewById(id)).getText().toString();
    }

    /**
     * Decodes the node's current bytes as UTF-8, passing the node's title and id, the reverse of
     * serialize.
     */
    private static Database stored(State.Node file) throws Exception {
        return new LockerSerializer().readDatabaseFromBuffer(file.title, file.id, new String(file.bytes, StandardCharsets.UTF_8));
    }

    /**
     * Titles of the stored entries in the ONLINE_ACCOUNTS category, in stored order.
     */
    private static List<String> storedTitles(State.Node file) throws Exception {
        List<String> titles = new ArrayList<>();
        for (Entry entry : stored(file).getCategories().get(ONLINE_ACCOUNTS).getEntries()) {
            titles.add(entry.getTitle());
        }
        return titles;
    }

    /**
     * Drawer row 2 is the locker section; the row view is built from the drawer's adapter and
     * passed to the click.
     */
    private LockerDatabasesFragment openLocker(MainActivity main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        settle();
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        waitFor("the locker", () -> shown(main) instanceof LockerDatabasesFragment);
        settle();
        return (LockerDatabasesFragment) shown(main);
    }

    /**
     * runWhenStarted lets SafeDownloadService fetch the tapped database before the LockerActivity
     * is awaited.
     */
    private LockerActivity openDatabase(LockerDatabasesFragment locker, String title) {
        ListView list = locker.getListView();
        int position = titles(locker).indexOf(title);
        list.performItemClick(null, position, position);
        runWhenStarted(SafeDownloadService.class);
        return next(LockerActivity.class);
    }

    /**
     * Taps the row at index category in the activity's current list fragment and returns the
     * EntriesFragment it then shows.
     */
    private EntriesFragment openCategory(LockerActivity activity, int category) {
        ListView list = ((ListFragment) shown(activity)).getListView();
        list.performItemClick(null, category, category);
        settle();
        return (EntriesFragment) shown(activity);
    }

    /**
     * Serves both lists: StorageObject rows give their info title, and any other item is cast to
     * Entry.
     */
    private static List<String> titles(ListFragment fragment) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = fragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            titles.add(item instanceof StorageObject ? ((StorageObject) item).getInfo().getTitle() : ((Entry) item).getTitle());
        }
        return titles;
    }

    /**
     * Calls the long-click listener directly with a null view, then runs the main looper until
     * idle so the contextual mode is in place before a menu item is clicked.
     */
    private static void select(ListFragment fragment, String title) {
        ListView list = fragment.getListView();
        int position = titles(fragment).indexOf(title);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the latest alert dialog and runs the main looper until idle
     * so its action takes effect.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds a node with owner 1 by exact title among all server nodes, trashed ones included;
     * returns null if none matches.
     */
    private State.Node node(String title) {
        for (State.Node node : server.state.nodes.values()) {
            if (node.owner == 1 && node.title.equals(title)) {
                return node;
            }
        }
        return null;
    }

    /** A database of alice's that another device wrote into her PasswordSafe folder. */
    private State.Node putDatabase(String title, Entry... entries) throws Exception {
        State.Node node = new State.Node();
        // Owner 1 and parent 103 place the node where node() and the locker look for it.
        node.id = server.state.nextId();
        node.owner = 1;
        node.parent = 103;
        node.title = title;
        node.mime = "application/octet-stream";
        node.bytes = serialize(entries);
        server.state.nodes.put(node.id, node);
        return node;
    }

    /**
     * Starts from an empty database, appends the entries to the ONLINE_ACCOUNTS category, and
     * encodes the serializer's text as UTF-8; with no entries this gives an empty database.
     */
    private static byte[] serialize(Entry... entries) throws Exception {
        Database database = Database.createEmptyDatabase();
        database.getCategories().get(ONLINE_ACCOUNTS).getEntries().addAll(List.of(entries));
        return new LockerSerializer().writeDatabaseToBuffer(database).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds an Entry with only title, username and password set.
     */
    private static Entry entry(String title, String username, String password) {
        Entry entry = new Entry();
        entry.setTitle(title);
        entry.setUsername(username);
        entry.setPassword(password);
        return entry;
    }
}
