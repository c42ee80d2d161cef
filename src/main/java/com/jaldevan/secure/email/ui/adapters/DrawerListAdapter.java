/*
 * Renders navigation drawer entries into a newly inflated row for each position, with a name from
 * a string resource and a leading icon from a drawable resource. DrawerListItem holds an id plus
 * those two resource ids; the adapter reads only the name and icon, and callers can use the id to
 * tell entries apart.
 */
package com.jaldevan.secure.email.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaldevan.secure.email.R;

public class DrawerListAdapter extends ArrayAdapter<DrawerListAdapter.DrawerListItem> {


    public DrawerListAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);

        TextView tvDrawerItemName = convertView.findViewById(android.R.id.text1);
        DrawerListItem item = getItem(position);
        // The leading space separates the label from the icon drawn to its left on the next line.
        tvDrawerItemName.setText(" " + getContext().getString(item.getNameRes()));
        tvDrawerItemName.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);

        return convertView;
    }

    public static class DrawerListItem {


        /**
         * Not used for display; only getId exposes it.
         */
        private int id;
        private int nameRes;
        private int iconRes;

        public DrawerListItem(int id, int nameRes, int iconRes) {
            this.id = id;
            this.nameRes = nameRes;
            this.iconRes = iconRes;
        }

        public int getId() {
            return id;
        }

        public int getNameRes() {
            return nameRes;
        }

        public int getIconRes() {
            return iconRes;
        }

    }
}
