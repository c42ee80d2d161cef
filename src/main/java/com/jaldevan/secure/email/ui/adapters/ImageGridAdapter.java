/*
 * Shows a grid of server images and highlights one selected cell. Each image's URL is the server
 * address from JaldevanConstants followed by the image's url, and Universal Image Loader loads it
 * into the cell. The adapter keeps the ImageCollection passed to the constructor and reads it on
 * every count and bind. Changing the selection calls notifyDataSetInvalidated instead of
 * notifyDataSetChanged.
 */
package com.jaldevan.secure.email.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.ImageCollection;
import com.jaldevan.secure.email.confideskserverapi.models.Image;
import com.jaldevan.secure.email.core.JaldevanConstants;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageGridAdapter extends BaseAdapter {

    private static class ViewHolder {
        LinearLayout linearLayout;
        ImageView imageView;
    }

    private Context context;
    private ImageCollection images;
    /**
     * -1 means no cell is highlighted.
     */
    private int selectedItemPosition;

    public ImageGridAdapter(Context context, ImageCollection images) {
        this.context = context;
        this.images = images;
        this.selectedItemPosition = -1;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Image getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_item_images_grid, parent, false);
            holder = new ViewHolder();
            holder.linearLayout = convertView.findViewById(R.id.dialog_verification_layout);
            holder.imageView = convertView.findViewById(R.id.images_grid_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The background goes on the inner layout, not the cell root. Example: with selection 2,
        // cell 2 gets holo_blue_light and every other cell gets transparent.
        int colorRes = position == selectedItemPosition ? android.R.color.holo_blue_light : android.R.color.transparent;
        holder.linearLayout.setBackgroundColor(context.getResources().getColor(colorRes));

        // getServerURL() and the image url are joined with nothing between them, so any separator
        // must already be part of one of them.
        ImageLoader.getInstance().displayImage(JaldevanConstants.getServerURL() + getItem(position).getUrl(), holder.imageView);

        return convertView;
    }

    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    public void setSelectedItemPosition(int selectedItemPosition) {
        this.selectedItemPosition = selectedItemPosition;
        notifyDataSetInvalidated();
    }
}
