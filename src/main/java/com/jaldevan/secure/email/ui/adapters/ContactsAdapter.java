/*
 * Shows contacts by name and first email, filters them by a case-insensitive substring of the
 * name, and tracks checked rows as a set of positions for multi-selection. addAll keeps a full
 * copy in originalData, which the filter searches, while the adapter's own list holds only the
 * rows now shown. Checks are stored by position, so publishResults turns them into Contact objects
 * before it rebuilds the list and maps them back to their new positions afterwards. Multi mode
 * only decides whether setItemChecked redraws; checked rows are highlighted either way.
 */
package com.jaldevan.secure.email.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.ContactCollection;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Contact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ContactsAdapter extends ArrayAdapter<Contact> implements Filterable {

    /**
     * Filter source; only addAll fills it. publishResults rebuilds the shown list with add rather
     * than addAll, so filtering never overwrites this list.
     */
    private List<Contact> originalData = new ArrayList<>();
    /**
     * Holds positions in the currently shown list, not contact identities, so they must be
     * remapped whenever that list is replaced, as publishResults does.
     */
    private HashSet<Integer> checkedItems = new HashSet<>();
    private boolean multiMode = false;

    public ContactsAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Child views are looked up once per inflated row and cached in the tag; recycled rows
        // reuse that holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_list_item, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.contact_list_item_name);
            holder.email = convertView.findViewById(R.id.contact_list_item_email);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Contact contact = getItem(position);
        holder.name.setText(contact.getName());
        holder.email.setText(contact.getEmail1());

        if (isItemChecked(position)) {
            convertView.setBackgroundResource(android.R.color.holo_blue_light);
        } else {
            convertView.setBackgroundResource(android.R.color.transparent);
        }

        return convertView;
    }

    @Override
    public void addAll(Collection<? extends Contact> collection) {
        // The super call appends to the shown list, while originalData is cleared first and so
        // holds only this latest collection.
        super.addAll(collection);
        originalData.clear();
        originalData.addAll(new ArrayList<Contact>(collection));
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null or empty constraint restores the full list. Example: "AN" is lowered to
                // "an" and matches the names "Anna" and "Joan" but not "Bob".
                if ((constraint != null) && (!TextUtils.isEmpty(constraint))) {

                    constraint = constraint.toString().toLowerCase();

                    List<Contact> foundItems = new ArrayList<Contact>();

                    for (Contact contact : originalData) {
                        if (contact.getName().toLowerCase().contains(constraint.toString())) {
                            foundItems.add(contact);
                        }
                    }

                    filterResults.values = foundItems;
                    filterResults.count = foundItems.size();
                } else {
                    filterResults.values = originalData;
                    filterResults.count = originalData.size();
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Selected contacts are read before clear(), since getSelectedContacts looks items
                // up by position and those positions are gone once the list is rebuilt.
                ContactCollection checkedContacts = getSelectedContacts();
                clear();
                for (Contact contact : (List<Contact>) results.values) {
                    add(contact);
                }
                checkedItems.clear();
                for (Contact contact : checkedContacts) {
                    // getPosition gives -1 for a checked contact the new filter left out, so its
                    // check is dropped. Example: Joan is checked at 3, the filter leaves [Anna,
                    // Joan], and the check moves to 1.
                    int position = getPosition(contact);
                    if (position >= 0) {
                        checkedItems.add(position);
                    }
                }
                notifyDataSetChanged();
            }
        };
    }

    public void enterMultiMode() {
        multiMode = true;
        notifyDataSetChanged();
    }

    /**
     * Leaving multi mode also clears every check, so no row stays highlighted.
     */
    public void exitMultiMode() {
        checkedItems.clear();
        multiMode = false;
        notifyDataSetChanged();
    }

    public void setItemChecked(int position, boolean checked) {
        if (checked) {
            checkedItems.add(position);
        } else {
            checkedItems.remove(position);
        }
        // Outside multi mode the check is stored but the list is not redrawn.
        if (multiMode) {
            notifyDataSetChanged();
        }
    }

    public boolean isItemChecked(int position) {
        return checkedItems.contains(position);
    }

    /**
     * Unlike setItemChecked, this redraws whether or not multi mode is on.
     */
    public void toggleCheckedItem(int position) {
        if (checkedItems.contains(position)) {
            checkedItems.remove(position);
        } else {
            checkedItems.add(position);
        }
        notifyDataSetChanged();
    }

    public int getCheckedItemsCount() {
        return checkedItems.size();
    }

    /**
     * Contacts come in the HashSet's iteration order, not in list order.
     */
    public ContactCollection getSelectedContacts() {
        ContactCollection selectedContacts = new ContactCollection();

        for (Integer checkedPosition : checkedItems) {
            selectedContacts.add(getItem(checkedPosition));
        }

        return selectedContacts;
    }

    private static class ViewHolder{
        TextView name;
        TextView email;
    }
}
