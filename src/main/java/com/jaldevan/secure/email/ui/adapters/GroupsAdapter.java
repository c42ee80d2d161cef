/*
 * Lists contact groups with a built-in default group always at position 0, followed by the groups
 * passed to updateData, and highlights one selected row. Rows use ArrayAdapter's standard binding;
 * only the background changes.
 */
package com.jaldevan.secure.email.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.GroupCollection;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Group;

public class GroupsAdapter extends ArrayAdapter<Group> {

    private int selectedItemPosition = -1;

    /**
     * Built once with id Long.MIN_VALUE and a localized label. updateData puts it back first each
     * time, so real groups start at position 1.
     */
    private Group defaultGroup;

    public GroupsAdapter(Context context, int resource) {
        super(context, resource);

        defaultGroup = new Group(Long.MIN_VALUE, context.getString(R.string.label_default_group));
        add(defaultGroup);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);

        if (position == selectedItemPosition) {
            convertView.setBackgroundResource(android.R.color.holo_blue_light);
        } else {
            convertView.setBackgroundResource(android.R.color.transparent);
        }


        return convertView;
    }

    public void updateData(GroupCollection data) {
        clear();

        // clear() removes the default group too, so it has to be added again before the new
        // groups.
        add(defaultGroup);

        addAll(new GroupCollection(data));
        notifyDataSetChanged();
    }


    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    public void setSelectedItemPosition(int selectedItemPosition) {
        // Setting -1 clears the highlight, because no row has that position.
        this.selectedItemPosition = selectedItemPosition;
        notifyDataSetChanged();
    }
}
