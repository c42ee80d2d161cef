/*
 * Base class for every locker category. It holds the entries as an inline element list, so each
 * entry is written directly under the category element without a wrapper.
 */
package com.jaldevan.secure.email.locker.models.categories;

import com.jaldevan.secure.email.locker.models.Entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public abstract class Category implements Serializable {

    @ElementList(inline = true, required = false)
    protected List<Entry> entries = new ArrayList<>();

    protected Category() {

    }

    public List<Entry> getEntries() {
        return entries;
    }
}
