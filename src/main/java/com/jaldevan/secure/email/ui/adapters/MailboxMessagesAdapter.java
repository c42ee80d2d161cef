/*
 * Binds mail messages to list rows and tracks which rows are checked for multi-selection actions.
 * Checked state is a set of row positions that getView reads to highlight rows and that the check,
 * toggle and query methods update. getCheckedItems turns those positions back into messages in
 * list order, and getCheckedItemsIds turns them into id strings. swapData moves each checked position
 * to where its message sits in the new data. enterMultiMode and exitMultiMode
 * bracket a selection session, and exiting discards every checked position.
 */
package com.jaldevan.secure.email.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxMessageCollection;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessage;

import java.util.HashSet;

public class MailboxMessagesAdapter extends ArrayAdapter<MailboxMessage> {

    /**
     * Stores positions, not messages, so an entry refers to whatever message sits at that index
     * when the set is read; swapData moves them along with their messages.
     */
    private HashSet<Integer> checkedItems = new HashSet<>();
    private boolean multiMode = false;

    public MailboxMessagesAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.mailbox_message_list_item, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.important = convertView.findViewById(R.id.mailbox_message_important);
            viewHolder.from = convertView.findViewById(R.id.mailbox_message_from);
            viewHolder.attachment = convertView.findViewById(R.id.mailbox_message_attachment);
            viewHolder.subject = convertView.findViewById(R.id.mailbox_message_subject);
            viewHolder.date = convertView.findViewById(R.id.mailbox_message_created_at);

            convertView.setTag(viewHolder);

        }

        viewHolder = (ViewHolder) convertView.getTag();
        MailboxMessage message = getItem(position);

        int important = (message.isImportant()) ? R.drawable.ic_action_important : R.drawable.ic_action_not_important;
        viewHolder.important.setImageResource(important);
        viewHolder.from.setText(message.getFrom());
        // Resource 0 leaves the attachment icon empty, which also clears an icon left over from a
        // recycled row.
        int attachment = (message.isHasAttachments()) ? R.drawable.ic_action_attachment_red : 0;
        viewHolder.attachment.setImageResource(attachment);
        viewHolder.subject.setText(message.getSubject());
        viewHolder.date.setText(message.getCreatedAtFormatted());

        // Checked rows get a solid highlight, and all other rows use read_selector as their
        // background.
        if (isItemChecked(position)) {
            convertView.setBackgroundResource(android.R.color.holo_blue_light);
        } else {
            convertView.setBackgroundResource(R.drawable.read_selector);
        }

        // Unread messages show sender and subject in bold. A null typeface with a style selects
        // the default typeface in that style.
        int readType = (message.isRead()) ? Typeface.NORMAL : Typeface.BOLD;

        viewHolder.from.setTypeface(null, readType);
        viewHolder.subject.setTypeface(null, readType);

        return convertView;
    }

    public void swapData(MailboxMessageCollection messages) {
        MailboxMessageCollection checkedMessages = getCheckedItems();
        clear();
        addAll(messages);
        checkedItems.clear();
        for (MailboxMessage message : checkedMessages) {
            int position = getPosition(message);
            if (position >= 0) {
                checkedItems.add(position);
            }
        }
        notifyDataSetChanged();
    }

    public void enterMultiMode() {
        this.multiMode = true;
        notifyDataSetChanged();
    }

    public void exitMultiMode() {
        checkedItems.clear();
        this.multiMode = false;
        notifyDataSetChanged();
    }

    /**
     * Updates the set either way but redraws only in multi mode, so outside that mode the change
     * shows on the next refresh.
     */
    public void setItemChecked(int pos, boolean checked) {
        if (checked) {
            checkedItems.add(pos);
        } else {
            checkedItems.remove(pos);
        }

        if (multiMode) {
            notifyDataSetChanged();
        }
    }

    public boolean isItemChecked(int pos) {
        return checkedItems.contains(pos);
    }

    /**
     * Unlike setItemChecked, this always redraws, whether or not multi mode is on.
     */
    public void toggleCheckedItem(int pos) {
        if (checkedItems.contains(pos)) {
            checkedItems.remove(pos);
        } else {
            checkedItems.add(pos);
        }

        notifyDataSetChanged();
    }

    public int getCheckedItemsCount() {
        return checkedItems.size();
    }

    /**
     * Walks every position in order, so the result follows list order rather than the order in
     * which rows were checked. A stored position at or beyond getCount is skipped.
     */
    public MailboxMessageCollection getCheckedItems() {
        MailboxMessageCollection checkedMessages = new MailboxMessageCollection();

        for (int i = 0; i < getCount(); ++i) {
            if (isItemChecked(i)) {
                checkedMessages.add(getItem(i));
            }
        }

        return checkedMessages;
    }

    public String[] getCheckedItemsIds() {
        MailboxMessageCollection checkedMessages = getCheckedItems();
        String[] ids = new String[checkedMessages.size()];

        for (int i = 0; i < checkedMessages.size(); i++) {
            ids[i] = checkedMessages.get(i).getId();
        }

        return ids;
    }

    /**
     * Walks from the end so that removing an item does not shift the indices still to be visited.
     * Every item whose id matches, ignoring case, is removed, and a null id throws.
     */
    public void removeById(String id) {
        for (int i = getCount() - 1; i >= 0; --i) {
            if (id.equalsIgnoreCase(getItem(i).getId())) {
                remove(getItem(i));
            }
        }
    }

    /**
     * Each id triggers a full backward scan, so the cost grows with the number of ids times the
     * list length.
     */
    public void removeAllByIds(String[] ids) {
        for (String id : ids) {
            removeById(id);
        }
    }

    private static class ViewHolder {

        ImageView important;
        TextView from;
        ImageView attachment;
        TextView subject;
        TextView date;

    }

}
