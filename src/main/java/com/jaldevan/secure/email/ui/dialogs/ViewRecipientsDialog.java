/*
 * Lists message recipients, each with its address, an encryption-method label and a remove
 * control; no title is set. Tapping an address reports the recipient through the callback and
 * closes the dialog. Tapping remove reports the recipient, drops it from the adapter's own copy of
 * the list, and closes the dialog when the last one is gone. Each row's listeners hold the
 * recipient object itself, so neither action depends on the row's position.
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
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MessageRecipient;

import java.util.List;

public class ViewRecipientsDialog extends Dialog{

    private List<MessageRecipient> collection;
    private Callback callback;

    public ViewRecipientsDialog(Context context, Callback callback, List<MessageRecipient> collection) {
        super(context);
        this.callback = callback;
        this.collection = collection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_list);

        RecipientsAdapter adapter = new RecipientsAdapter(getContext(), R.layout.mail_recipient_list_item);
        adapter.addAll(collection);
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(adapter);
    }

    private class RecipientsAdapter extends ArrayAdapter<MessageRecipient> {

        public RecipientsAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View row = inflater.inflate(R.layout.mail_recipient_list_item, parent, false);
            MessageRecipient item = getItem(position);
            TextView email = row.findViewById(R.id.mail_recipient_list_item_email);
            email.setClickable(true);
            email.setOnClickListener(new EmailClickListener(item));
            // The label follows the address directly, so a recipient whose postfix is "" shows the
            // bare address.
            email.setText(item.getEmail() + getPostfix(item));
            View remove = row.findViewById(R.id.mail_recipient_list_item_remove);
            remove.setOnClickListener(new RemoveRecipientClickListener(item));

            return row;
        }

        /**
         * Looks up the string for the recipient's encryption method, then drops it when the
         * recipient is checked and not external. For example, checked and internal gives "", while
         * checked and external, or unchecked, keeps the label.
         */
        private String getPostfix(MessageRecipient item){
            String result;
            int encryptionMethodRes = item.getEncryptionMethodStringRes();
            result = getContext().getString(encryptionMethodRes);
            if (item.isChecked() && !item.isExternal()){
                result = "";
            }
            return result;
        }

        class RemoveRecipientClickListener implements View.OnClickListener{

            MessageRecipient recipient;

            RemoveRecipientClickListener(MessageRecipient recipient) {
                this.recipient = recipient;
            }

            @Override
            public void onClick(View v) {
                // The callback is optional, and it hears of the removal before the adapter
                // changes.
                if (callback != null){
                    callback.onRemoveItem(recipient);
                }
                // ArrayAdapter.remove finds the object by equals and tells the list to redraw.
                RecipientsAdapter.this.remove(recipient);
                if (getCount() == 0){
                    ViewRecipientsDialog.this.dismiss();
                }
            }
        }

        class EmailClickListener implements View.OnClickListener{

            MessageRecipient recipient;

            EmailClickListener(MessageRecipient recipient) {
                this.recipient = recipient;
            }

            @Override
            public void onClick(View v) {
                if (callback != null){
                    callback.onItemClick(recipient);
                }
                // Dismisses even when there is no callback, so a tap on an address always closes
                // the dialog.
                ViewRecipientsDialog.this.dismiss();
            }
        }
    }
    public interface Callback{
        void onRemoveItem(MessageRecipient recipient);
        void onItemClick(MessageRecipient recipient);
    }
}
