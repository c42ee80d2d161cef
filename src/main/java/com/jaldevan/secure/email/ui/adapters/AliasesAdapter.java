/*
 * Lists email aliases, showing each alias's name and a label that reads confirmed in green or not
 * confirmed in red, and highlights the row at one selected position. The caller stores the
 * selection through setSelectedItemPosition. That setter does not notify the list, so the
 * highlight only moves on the next redraw the caller triggers.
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
import com.jaldevan.secure.email.confideskserverapi.models.MailSettings;

public class AliasesAdapter extends ArrayAdapter<MailSettings.EmailAlias> {

    /**
     * -1 means nothing is selected; no row has that position, so every row gets the transparent
     * background.
     */
    private int selectedItemPosition = -1;

    public AliasesAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored and a new row is inflated on each call, so no text, colour or
        // background carries over from a recycled row.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.alias_list_item, parent, false);

        TextView name = convertView.findViewById(R.id.alias_list_item_name);
        TextView confirmed = convertView.findViewById(R.id.alias_list_item_confirmed);

        MailSettings.EmailAlias alias = getItem(position);

        name.setText(alias.getName());

        confirmed.setText(alias.isConfirmed() ? getContext().getString(R.string.alias_confirmed) : getContext().getString(R.string.alias_not_confirmed));
        confirmed.setTextColor(alias.isConfirmed() ? Color.GREEN : Color.RED);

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

    public void setSelectedItemPosition(int selectedItemPosition) {
        this.selectedItemPosition = selectedItemPosition;
    }
}
