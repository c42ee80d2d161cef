/*
 * Shows the cached mailbox folder tree in an expandable list and finishes with RESULT_OK, putting
 * the chosen folder's id under SELECTED_FOLDER_ID. Top-level folders are the groups and their
 * subfolders are the children. Tapping a child always picks it; tapping a group picks it only
 * under the condition checked in onGroupClick.
 */
package com.jaldevan.secure.email.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxFolderCollection;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.ui.UIHelper;
import com.jaldevan.secure.email.ui.adapters.ExpandableMailboxAdapter;

/**
 * Retrieves Mailbox Folder from cached Mailbox and returns folder ID on folder click
 */
public class ExpandableMailboxChooseActivity extends Activity implements
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener
{
    public static final String SELECTED_FOLDER_ID = "SELECTED_FOLDER_ID";
    public static final int REQUEST_MOVE = 2001;
    public static final int REQUEST_COPY = 2002;

    private ExpandableListView listView;
    private ExpandableMailboxAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_expandable_mailbox_choose);
        initializeWidgets();

        setupAdapter();

        // Null removes the list view's built-in expand arrow.
        listView.setGroupIndicator(null);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
    }


    @Override
    public boolean onGroupClick(ExpandableListView groupView, View view, int groupPosition, long id) {
        // A group with subfolders is picked only when it is already expanded; a tap on it while
        // collapsed returns nothing. Returning true in every case tells ExpandableListView the
        // click is handled, so it does not toggle the group itself.
        if (groupView.isGroupExpanded(groupPosition) || adapter.getGroup(groupPosition).getSubfolders().isEmpty()) {
            setResultAndExit(adapter.getGroup(groupPosition).getId());
        }
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // The tapped child's id is returned and the activity finishes at once.
        setResultAndExit(adapter.getChild(groupPosition, childPosition).getId());
        return false;
    }

    private void initializeWidgets() {
        listView = findViewById(android.R.id.list);
    }

    private void setupAdapter() {
        adapter = new ExpandableMailboxAdapter(getApplicationContext());
        MailboxFolderCollection folders = CacheManager.getInstance().getMailbox();
        // The adapter receives a new collection built from the cached mailbox rather than the
        // cached object itself.
        MailboxFolderCollection mailboxFolders = new MailboxFolderCollection(folders);
        adapter.swapData(mailboxFolders);
    }

    private void setResultAndExit(String folderId) {
        Intent intent = new Intent();
        intent.putExtra(SELECTED_FOLDER_ID, folderId);
        setResult(RESULT_OK, intent);
        finish();
    }
}
