/*
 * Binds file-storage entries to rows showing a title, a size, a shared hint and an offline colour,
 * and tracks checked rows for multi-selection. Checked state is a set of positions that getView
 * reads to highlight rows and that the check, toggle and query methods update. getCheckedItems
 * maps those positions back to entries in list order, and swapData moves them to where their entries
 * sit in the new data. The two id methods reduce that list to
 * numeric ids, and one of them keeps only unshared files.
 */
package com.jaldevan.secure.email.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class StorageListAdapter extends ArrayAdapter<StorageObject> {

    /**
     * Holds row positions; multiMode only decides whether setItemChecked redraws.
     */
    private HashSet<Integer> checkedItems = new HashSet<>();
    private boolean multiMode = false;

    public StorageListAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Rows are recycled through a ViewHolder kept in the view tag, so every field below is set
        // on each bind to overwrite values left from the row's previous entry.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.storage_list_item, parent, false);

            holder = new ViewHolder();

            holder.icon = convertView.findViewById(R.id.storage_list_item_icon);
            holder.name = convertView.findViewById(R.id.storage_list_item_text);
            holder.size = convertView.findViewById(R.id.storage_list_item_size);
            holder.shared = convertView.findViewById(R.id.storage_list_item_shared);

            convertView.setTag(holder);
        }

        StorageObject item = getItem(position);
        holder = (ViewHolder) convertView.getTag();

        holder.name.setText(item.getInfo().getTitle());
        int icon = (item.getInfo().isDir()) ? R.drawable.ic_folder : R.drawable.ic_file;
        holder.icon.setImageResource(icon);
        holder.size.setText(item.getInfo().getShortSize());
        // Directories hide the size field and show the folder icon, while files show the file icon
        // and their short size.
        holder.size.setVisibility((item.getInfo().isDir()) ? View.GONE : View.VISIBLE);
        // A single shared id is enough to show the shared_hint string; otherwise the text is
        // blanked so a recycled row loses its old hint.
        String shared = (item.getSharedIds().length > 0) ? getContext().getString(R.string.shared_hint) : "";
        holder.shared.setText(shared);

        if (isItemChecked(position)) {
            convertView.setBackgroundResource(android.R.color.holo_blue_light);
        } else {
            convertView.setBackgroundResource(android.R.color.transparent);
        }

        // Both branches set colours explicitly, because a recycled row would otherwise keep its
        // last colour.
        if (item.isOffline()) {
            holder.name.setTextColor(Color.BLUE);
            holder.size.setTextColor(Color.BLUE);
        } else {
            holder.name.setTextColor(Color.BLACK);
            holder.size.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    public void swapData(StorageObjectCollection data) {
        StorageObjectCollection checkedObjects = getCheckedItems();
        clear();
        addAll(data);
        checkedItems.clear();
        for (StorageObject object : checkedObjects) {
            int position = getPosition(object);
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
     * Redraws only in multi mode, while toggleCheckedItem always redraws.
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
     * Scans positions 0 to getCount-1 in order, so entries come back in list order and stored
     * positions past the end of the list are ignored.
     */
    public StorageObjectCollection getCheckedItems() {

        StorageObjectCollection result = new StorageObjectCollection();

        for (int i = 0; i < getCount(); ++i) {
            if (isItemChecked(i)) {
                result.add(getItem(i));
            }
        }

        return result;

    }

    /**
     * Takes each checked entry's info id, including directories and shared entries.
     */
    public long[] getCheckedItemsIds() {
        StorageObjectCollection checkedItems = getCheckedItems();
        long[] ids = new long[checkedItems.size()];

        for (int i = 0; i < checkedItems.size(); ++i) {
            ids[i] = checkedItems.get(i).getInfo().getId();
        }

        return ids;
    }

    /**
     * Keeps only entries that are neither shared nor directories: if a shared file, a folder and a
     * plain file are checked, only the plain file's id is returned. Ids are gathered in a list
     * first because the count is unknown until filtering ends.
     */
    public long[] getCheckedFileIds() {
        StorageObjectCollection checkedItems = getCheckedItems();
        List<Long> ids = new ArrayList<>();

        for (StorageObject object : checkedItems) {
            if (!object.isShared() && !object.getInfo().isDir()) {
                ids.add(object.getInfo().getId());
            }
        }

        long[] result = new long[ids.size()];

        for (int i = 0; i < ids.size(); i++) {
            result[i] = ids.get(i);
        }

        return result;
    }

    private static class ViewHolder {

        ImageView icon;
        TextView name;
        TextView size;
        TextView shared;

    }

}
