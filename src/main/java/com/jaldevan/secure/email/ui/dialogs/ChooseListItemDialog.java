/*
 * Shows a list of objects in a dialog and reports the one the user taps. The list is bound to an
 * adapter when the dialog is created. A tap hands that item to the callback, if one was given, and
 * then the dialog closes.
 */
package com.jaldevan.secure.email.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaldevan.secure.email.R;

import java.util.List;

public class ChooseListItemDialog extends Dialog implements AdapterView.OnItemClickListener {

    private List<Object> list;
    private Callback callback;
    private ArrayAdapter<Object> adapter;

    public ChooseListItemDialog(Context context, Callback callback, List<Object> list) {
        super(context);
        this.callback = callback;
        this.list = list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_list);
        // Each row shows the object's toString() text in the platform's single-line list item
        // layout.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, list);
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item is read from the adapter at the tapped position, so it matches the row the user
        // saw.
        if (callback != null)
            callback.onChooseItem(adapter.getItem(position));
        dismiss();
    }

    public interface Callback {
        void onChooseItem(Object object);
    }
}
