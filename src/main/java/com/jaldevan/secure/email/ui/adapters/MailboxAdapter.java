/*
 * Binds mailbox folders to list rows, showing each folder's name with an icon chosen from that
 * name, its unread count and its total count, and highlighting one selected row. Callers fill the
 * list through swapData and move the highlight through setSelectedItemPosition, and both redraw
 * the list. getView reads the shared selectedItemPosition on every bind.
 */
package com.jaldevan.secure.email.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxFolderCollection;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxFolder;

public class MailboxAdapter extends ArrayAdapter<MailboxFolder> {

    /**
     * Position of the highlighted row, or -1 when no row is selected. It is an index, so after
     * swapData it marks whatever folder now sits at that index.
     */
    private int selectedItemPosition = -1;

    public MailboxAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Rows are recycled: a new row is inflated and its views are looked up once, then cached
        // in a ViewHolder kept as the view tag so later binds skip findViewById.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.mailbox_folder_list_item, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.name = convertView.findViewById(R.id.mailbox_folder_list_item_name);
            viewHolder.unread = convertView.findViewById(R.id.mailbox_folder_list_item_unread);
            viewHolder.total = convertView.findViewById(R.id.mailbox_folder_list_item_total);

            convertView.setTag(viewHolder);

        }

        viewHolder = (ViewHolder) convertView.getTag();
        MailboxFolder folder = getItem(position);

        viewHolder.name.setText(folder.getName());

        // Names match ignoring case, so "Inbox" and "inbox" also get the inbox icon, and any other
        // name gets the generic folder icon. Setting the icon on every bind also replaces the icon
        // a recycled row still shows.
        if (folder.getName().equalsIgnoreCase("INBOX")) {
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_inbox_grey, 0, 0, 0);
        } else if (folder.getName().equalsIgnoreCase("IMPORTANT")) {
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_important_red, 0, 0, 0);
        } else if (folder.getName().equalsIgnoreCase("DRAFTS")) {
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_drafts_grey, 0, 0, 0);
        } else if (folder.getName().equalsIgnoreCase("SENT")) {
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_sent_grey, 0, 0, 0);
        } else if (folder.getName().equalsIgnoreCase("JUNK")) {
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_junk_grey, 0, 0, 0);
        } else if (folder.getName().equalsIgnoreCase("TRASH")) {
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_trash_grey, 0, 0, 0);
        } else {
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder, 0, 0, 0);
        }

        viewHolder.unread.setText(String.valueOf(folder.getUnreadCount()));

        // A folder with 3 unread out of 10 shows "3" in red and "/10" in black; with 0 unread the
        // "0" is grey.
        int unreadCountColor = (folder.getUnreadCount() > 0) ? Color.RED : Color.GRAY;
        int totalCountColor = Color.BLACK;

        viewHolder.unread.setTextColor(unreadCountColor);
        viewHolder.total.setText("/" + String.valueOf(folder.getTotalCount()));
        viewHolder.total.setTextColor(totalCountColor);

        // The else branch is needed for recycled rows, which would otherwise keep the highlight of
        // the row they last showed.
        if (selectedItemPosition > -1 && position == selectedItemPosition) {
            convertView.setBackgroundResource(android.R.color.holo_blue_light);
        } else {
            convertView.setBackgroundResource(android.R.color.transparent);
        }

        return convertView;
    }

    /**
     * Replaces every folder and redraws; the selected position is left unchanged.
     */
    public void swapData(MailboxFolderCollection folders) {
        clear();
        addAll(folders);
        notifyDataSetChanged();
    }

    public void setSelectedItemPosition(int selectedItemPosition) {
        this.selectedItemPosition = selectedItemPosition;
        notifyDataSetChanged();
    }

    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    private static class ViewHolder {

        TextView name;
        TextView unread;
        TextView total;

    }

}
