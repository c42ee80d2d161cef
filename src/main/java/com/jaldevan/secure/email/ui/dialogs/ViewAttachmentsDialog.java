/*
 * Shows a message's attachments as a list whose rows give the name, the size in bytes and a remove
 * control. When the dialog is created, the given list is copied into the adapter. Removing a row
 * tells the callback, drops the item from the adapter, and closes the dialog once no rows are
 * left.
 */
package com.jaldevan.secure.email.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MessageAttachment;

import java.util.List;

public class ViewAttachmentsDialog extends Dialog{

    /**
     * Must not be null when onCreate runs, since ArrayAdapter.addAll throws on a null collection.
     */
    private List<MessageAttachment> collection;
    private Callback callback;

    public ViewAttachmentsDialog(Context context, Callback callback, List<MessageAttachment> collection) {
        super(context);
        this.callback = callback;
        this.collection = collection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_list);

        setTitle(getContext().getString(R.string.dialog_attachments_title));

        AttachmentsAdapter adapter = new AttachmentsAdapter(getContext(), R.layout.attachment_list_item);
        // The adapter was built without a backing list, so it keeps its own ArrayList. Removals
        // change only that copy, and the caller learns of them through the callback.
        adapter.addAll(collection);
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(adapter);
    }

    private class AttachmentsAdapter extends ArrayAdapter<MessageAttachment> {

        public AttachmentsAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View row = inflater.inflate(R.layout.attachment_list_item, parent, false);
            TextView title = row.findViewById(R.id.attachment_list_item_title);
            TextView size = row.findViewById(R.id.attachment_list_item_size);
            title.setText(getItem(position).getName());
            // The number and the unit string are joined with nothing in between, e.g. a size of
            // 2048 gives "2048" followed by the bytes string.
            size.setText(String.valueOf(getItem(position).getSize()) + getContext().getString(R.string.bytes));

            View remove = row.findViewById(R.id.attachment_list_item_remove);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Runs before the removal so that getItem(position) still returns the tapped
                    // attachment. The callback is optional.
                    if (callback != null){
                        callback.onRemoveItem(getItem(position));
                    }
                    AttachmentsAdapter.this.remove(getItem(position));
                    if (getCount() == 0){
                        ViewAttachmentsDialog.this.dismiss();
                    }
                }
            });

            return row;
        }
    }
    public interface Callback{
        void onRemoveItem(MessageAttachment attachment);
    }
}
