/*
 * Shows mailbox folders as a two-level expandable list. Top-level folders are groups and their
 * subfolders are children, and each row shows a name, an icon, an unread count and a prefixed
 * total. Six folder names, matched ignoring case, get a localized label and a matching icon, a
 * folder named Unread gets its own icon, and all others show their raw name. Selection is a pair
 * of group and child positions, where child -1 means the group itself. selectItem sets it,
 * getSelectedItem resolves it to a folder, and removeSelectedItem deletes that folder and clears
 * the selection.
 */
package com.jaldevan.secure.email.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxFolderCollection;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxFolder;
import com.jaldevan.secure.email.core.StringConstants;

public class ExpandableMailboxAdapter extends BaseExpandableListAdapter {

    /**
     * Folder names compared, ignoring case, in initializeGroupView to choose a localized label and
     * icon.
     */
    public static final String INBOX = "INBOX";
    public static final String IMPORTANT = "IMPORTANT";
    public static final String DRAFTS = "DRAFTS";
    public static final String SENT = "SENT";
    public static final String JUNK = "JUNK";
    public static final String TRASH = "TRASH";

    private Context context;
    /**
     * swapData clears and refills this same instance instead of keeping the caller's collection.
     */
    private MailboxFolderCollection folders;
    /**
     * Both -1 means nothing is selected. A group of 0 or more with child -1 selects a top-level
     * folder, and both 0 or more select a subfolder.
     */
    private int selectedGroup;
    private int selectedChild;

    public ExpandableMailboxAdapter(Context context) {
        this.context = context;
        this.folders = new MailboxFolderCollection();
        selectedGroup = -1;
        selectedChild = -1;
    }

    @Override
    public int getGroupCount() {
        return folders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getSubfolders().size();
    }

    @Override
    public MailboxFolder getGroup(int groupPosition) {
        return folders.get(groupPosition);
    }

    @Override
    public MailboxFolder getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getSubfolders().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids come from positions: group 2 gets 20 and its child 3 gets 23. Because ids change
        // whenever folders move, hasStableIds reports false.
        return groupPosition * 10;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition * 10 + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // setupGroupView always builds a new holder and stores it as the tag, so the cast below
        // holds for new and recycled views alike.
        convertView = setupGroupView(convertView, parent);

        initializeGroupView((GroupViewHolder) convertView.getTag(), groupPosition);

        // A group is highlighted only when it is selected itself; while one of its children is
        // selected, selectedChild is not -1 and the group stays transparent.
        if (selectedGroup > -1 && groupPosition == selectedGroup && selectedChild == -1) {
            convertView.setBackgroundResource(android.R.color.holo_blue_light);
        } else {
            convertView.setBackgroundResource(android.R.color.transparent);
        }

        ((ExpandableListView)parent).expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        convertView = setupChildView(convertView, parent);

        initializeChildView((ChildViewHolder) convertView.getTag(), groupPosition, childPosition);

        // Both positions must match; the child index alone would highlight the same-numbered child
        // in every group.
        if (selectedChild > -1 && childPosition == selectedChild && groupPosition == selectedGroup) {
            convertView.setBackgroundResource(android.R.color.holo_blue_light);
        } else {
            convertView.setBackgroundResource(android.R.color.transparent);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The selection positions are not changed here, so after a swap they point to whatever folders
     * now sit at those positions.
     */
    public void swapData(MailboxFolderCollection data) {
        this.folders.clear();
        this.folders.addAll(data);
        notifyDataSetChanged();
    }

    private void initializeGroupView(GroupViewHolder holder, int groupPosition) {
        MailboxFolder group = getGroup(groupPosition);

        // Names are checked in order and the first match wins. The Unread case compares a literal
        // instead of a constant and keeps the folder's own name as its label.
        if (group.getName().equalsIgnoreCase(INBOX)) {
            holder.name.setText(getString(R.string.mailbox_folder_inbox));
            holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_inbox_grey, 0, 0, 0);
        } else if (group.getName().equalsIgnoreCase(IMPORTANT)) {
            holder.name.setText(getString(R.string.mailbox_folder_important));
            holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_important, 0, 0, 0);
        } else if (group.getName().equalsIgnoreCase(DRAFTS)) {
            holder.name.setText(getString(R.string.mailbox_folder_drafts));
            holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_drafts_grey, 0, 0, 0);
        } else if (group.getName().equalsIgnoreCase(SENT)) {
            holder.name.setText(getString(R.string.mailbox_folder_sent));
            holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_sent_grey, 0, 0, 0);
        } else if (group.getName().equalsIgnoreCase(JUNK)) {
            holder.name.setText(getString(R.string.mailbox_folder_junk));
            holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_junk_grey, 0, 0, 0);
        } else if (group.getName().equalsIgnoreCase(TRASH)) {
            holder.name.setText(getString(R.string.mailbox_folder_trash));
            holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_trash_grey, 0, 0, 0);
        } else if (group.getName().equalsIgnoreCase("Unread")) {
            holder.name.setText(group.getName());
            holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_unread_red, 0, 0, 0);
        } else {
            holder.name.setText(group.getName());
            holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder, 0, 0, 0);
        }

        holder.unread.setText(String.valueOf(group.getUnreadCount()));
        // Red when there is any unread mail, grey when the count is zero. Colours are set on every
        // bind because views are reused.
        holder.unread.setTextColor(group.getUnreadCount() > 0 ? Color.RED : Color.GRAY);

        // The total is prefixed with StringConstants.SLASH_STRING and shown in its own view next
        // to the unread count.
        holder.total.setText(StringConstants.SLASH_STRING + String.valueOf(group.getTotalCount()));
        holder.total.setTextColor(Color.BLACK);
        holder.name.setTextColor(Color.BLACK);

    }

    private String getString(int id) {
        return context.getString(id);
    }

    private void initializeChildView(ChildViewHolder holder, int groupPosition, int childPosition) {
        MailboxFolder child = getChild(groupPosition, childPosition);

        holder.name.setText(child.getName());
        // Every child gets the same icon; children skip the name matching that groups use.
        holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_next_item, 0, 0, 0);
        holder.unread.setText(String.valueOf(child.getUnreadCount()));
        holder.unread.setTextColor(child.getUnreadCount() > 0 ? Color.RED : Color.GRAY);
        holder.total.setText(StringConstants.SLASH_STRING + String.valueOf(child.getTotalCount()));
        holder.total.setTextColor(Color.BLACK);
        holder.name.setTextColor(Color.BLACK);
    }

    private View setupGroupView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mailbox_folder_list_item, parent, false);
        }

        // A new holder and a fresh set of findViewById lookups are made on every bind, including
        // recycled views, and the tag is overwritten.
        GroupViewHolder holder = new GroupViewHolder();

        holder.name = convertView.findViewById(R.id.mailbox_folder_list_item_name);
        holder.unread = convertView.findViewById(R.id.mailbox_folder_list_item_unread);
        holder.total = convertView.findViewById(R.id.mailbox_folder_list_item_total);

        convertView.setTag(holder);

        return convertView;
    }

    private View setupChildView(View convertView, ViewGroup parent) {

        // Children inflate a separate layout but look up the same view ids as groups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.expandable_mailbox_folder_list_item, parent, false);
        }

        ChildViewHolder holder = new ChildViewHolder();

        holder.name = convertView.findViewById(R.id.mailbox_folder_list_item_name);
        holder.unread = convertView.findViewById(R.id.mailbox_folder_list_item_unread);
        holder.total = convertView.findViewById(R.id.mailbox_folder_list_item_total);

        convertView.setTag(holder);

        return convertView;
    }

    /**
     * Pass childPosition -1 to select the group itself.
     */
    public void selectItem(int groupPosition, int childPosition) {
        this.selectedGroup = groupPosition;
        this.selectedChild = childPosition;
        notifyDataSetChanged();
    }

    public MailboxFolder getSelectedItem() {
        // Only the fully cleared state throws; otherwise selectedGroup is used directly as an
        // index.
        if (selectedGroup == -1 && selectedChild == -1) {
            throw new IllegalStateException("Item not selected");
        }

        MailboxFolder selectedFolder = getGroup(selectedGroup);

        // Example: group 1 with child 0 returns the first subfolder of the second top-level
        // folder.
        if (selectedChild > -1) {
            selectedFolder = selectedFolder.getSubfolders().get(selectedChild);
        }

        return selectedFolder;
    }

    public void removeSelectedItem() {
        // With no child selected, the whole top-level folder is removed together with its
        // subfolders; otherwise only that one subfolder is removed.
        if (selectedChild == -1) {
            folders.remove(selectedGroup);
        } else {
            folders.get(selectedGroup).getSubfolders().remove(selectedChild);
        }
        // The selection is cleared because the removed position no longer exists and later
        // positions have shifted.
        selectedGroup = -1;
        selectedChild = -1;

        notifyDataSetChanged();
    }

    private static class GroupViewHolder {
        TextView name;
        TextView unread;
        TextView total;
    }

    private static class ChildViewHolder {
        TextView name;
        TextView unread;
        TextView total;
    }

}
