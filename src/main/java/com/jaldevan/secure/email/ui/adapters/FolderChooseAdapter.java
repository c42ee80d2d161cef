/*
 * Lists file storage objects with a folder or file icon, a title, a size shown only for files, and
 * a shared hint when the object has any shared ids. Inflated rows are reused through a ViewHolder
 * kept in the view's tag. swapData replaces the whole list with a new collection.
 */
package com.jaldevan.secure.email.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;

public class FolderChooseAdapter extends ArrayAdapter<StorageObject> {
    public FolderChooseAdapter(Context context, int resource) {
        super(context, resource);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // Only new rows are inflated and tagged. The holder is then read from the tag for both new
        // and recycled rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.storage_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = convertView.findViewById(R.id.storage_list_item_icon);
            viewHolder.name = convertView.findViewById(R.id.storage_list_item_text);
            viewHolder.size = convertView.findViewById(R.id.storage_list_item_size);
            viewHolder.shared = convertView.findViewById(R.id.storage_list_item_shared);
            convertView.setTag(viewHolder);
        }

        StorageObject storageObject = getItem(position);

        viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.name.setText(storageObject.getInfo().getTitle());

        // The dir flag decides both the icon and whether the size shows; GONE also removes the
        // size view from the layout for folders.
        int iconRes = storageObject.getInfo().isDir() ? R.drawable.ic_folder : R.drawable.ic_file;

        viewHolder.icon.setImageResource(iconRes);

        viewHolder.size.setText(storageObject.getInfo().getShortSize());
        viewHolder.size.setVisibility(storageObject.getInfo().isDir() ? View.GONE : View.VISIBLE);

        // The empty string is set on purpose, so a recycled row does not keep the hint from an
        // earlier shared item.
        String shared = storageObject.getSharedIds().length > 0 ? getContext().getString(R.string.shared_hint) : "";

        viewHolder.shared.setText(shared);

        return convertView;
    }

    public void swapData(StorageObjectCollection data) {
        clear();
        addAll(data);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView size;
        TextView shared;
    }
}
