/*
 * Binds signatures to rows whose checkbox marks one signature as the default, and tracks a
 * separately highlighted row. Toggling a checkbox runs checkItemAt, which rewrites the default
 * flag on every signature and invalidates the list so that all rows rebind. getCheckedItem then
 * reads the default back.
 */
package com.jaldevan.secure.email.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.Signature;

public class SignaturesAdapter extends ArrayAdapter<Signature> {

    private int selectedItemPosition = -1;

    public SignaturesAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call, so a listener set during an earlier binding is
        // never carried onto another row.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(R.layout.signature_list_item, parent, false);

        TextView name = convertView.findViewById(R.id.signature_list_item_name);
        TextView defaultText = convertView.findViewById(R.id.signature_list_item_default);
        CheckBox setDefaultCheckbox = convertView.findViewById(R.id.signature_list_item_set_default);

        Signature signature = getItem(position);

        name.setText(signature.getName());
        defaultText.setVisibility((signature.isDefault()) ? View.VISIBLE : View.GONE);
        // The checked state is set before the listener is attached, so binding a row does not
        // itself fire checkItemAt.
        setDefaultCheckbox.setChecked(signature.isDefault());
        setDefaultCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checkItemAt(position, b);
            }
        });

        if (position == selectedItemPosition) {
            convertView.setBackgroundResource(android.R.color.holo_blue_light);
        } else {
            convertView.setBackgroundResource(android.R.color.transparent);
        }

        return convertView;

    }

    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    /**
     * Does not redraw, so the new highlight appears on the next refresh.
     */
    public void setSelectedItemPosition(int selectedItemPosition) {
        this.selectedItemPosition = selectedItemPosition;
    }

    /**
     * Returns the last signature flagged as default, or null when none is.
     */
    public Signature getCheckedItem() {
        Signature checkedItem = null;

        for (int i = 0; i < getCount(); ++i) {
            if (getItem(i).isDefault()) {
                checkedItem = getItem(i);
            }
        }

        return checkedItem;
    }

    /**
     * Clears the flag on every signature first, so at most one is default, and unchecking a box
     * leaves none as default.
     */
    private void checkItemAt(int position, boolean isChecked) {
        for (int i = 0; i < getCount(); ++i) {
            getItem(i).setDefault(false);
        }

        getItem(position).setDefault(isChecked);
        notifyDataSetInvalidated();
    }

}
