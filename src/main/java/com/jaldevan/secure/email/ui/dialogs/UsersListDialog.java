/*
 * Gathers a list of user names, one editable row per name, starting with a single empty row. Each
 * row's TextWatcher writes its text into the adapter's users list at that row's position, and the
 * add button appends an empty row. On OK an empty entry blocks with a toast; otherwise the list
 * itself goes to the callback and the dialog closes.
 */
package com.jaldevan.secure.email.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.jaldevan.secure.email.R;

import java.util.ArrayList;
import java.util.List;

public class UsersListDialog extends Dialog implements View.OnClickListener {

    private Callback callback;

    private UsersAdapter adapter;


    public UsersListDialog(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_users_list);

        findViewById(R.id.dialog_users_list_add).setOnClickListener(this);
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);

        adapter = new UsersAdapter(getContext(), R.layout.dialog_users_list);
        adapter.newUser();
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // checkUsers runs only when there is a callback; a failing check returns and keeps the
            // dialog open, otherwise OK falls through to dismiss.
            case R.id.button_ok:
                if(callback != null){
                    if(!checkUsers()) return;
                    callback.onUsersEntered(adapter.getUsers());
                }
            case R.id.button_cancel:
                dismiss();
                break;
            case R.id.dialog_users_list_add:
                adapter.newUser();
                break;
        }
    }

    private boolean checkUsers(){
        for (String user : adapter.users){
            // Only exactly empty entries are rejected; whitespace-only names pass.
            if(user.isEmpty()){
                Toast.makeText(getContext(), R.string.empty_field
                        ,Toast.LENGTH_SHORT).show();
                return false;

            }
        }
        return true;
    }

    /**
     * Holds two lists kept the same length: the ArrayAdapter's own items drive getCount, while
     * users holds the edited text.
     */
    private class UsersAdapter extends ArrayAdapter<String> {

        private List<String> users;


        public UsersAdapter(Context context, int resource) {
            super(context, resource);
            this.users = new ArrayList<>();
        }

        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            // A fresh row is inflated on every call, and the passed view is not reused.
            View container = getLayoutInflater().inflate(R.layout.users_list_item, parent, false);
            EditText editText = container.findViewById(R.id.dialog_user_list_edit_name);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Writes each keystroke into users at this row's position.
                    users.set(pos, s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // The watcher is already attached, so setting the text writes the same value back into
            // users.
            editText.setText(users.get(pos));
            ImageButton remove = container.findViewById(R.id.dialog_user_list_remove);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last remaining row cannot be removed.
                    if (getCount() > 1) {
                        // The adapter's items are all empty strings, so this drops one of them to
                        // lower getCount, while users loses the entry at this exact position.
                        adapter.remove(getItem(pos));
                        users.remove(pos);
                    }
                }
            });
            return container;
        }

        /**
         * Appends to both lists; add also notifies the ListView so the new row appears.
         */
        public void newUser(){
            users.add("");
            add("");
        }

        public List<String> getUsers(){
            // Returns the live list that the row watchers write into.
            return users;
        }
    }

    public interface Callback{
        void onUsersEntered(List<String> users);
    }
}
