/*
 * Holds contacts in an ArrayList and looks them up by the long id each Contact reports.
 * addOrUpdate uses contains to choose between merging into the stored contact through update and
 * appending, so ids stay unique as long as contacts are added only through addOrUpdate. Every
 * lookup scans the list in order and returns the first match.
 */
package com.jaldevan.secure.email.confideskserverapi.collections;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Contact;

import java.util.ArrayList;
import java.util.Collection;

public class ContactCollection extends ArrayList<Contact> implements CObject
{
    public ContactCollection() {}

    public ContactCollection(Collection<? extends Contact> c)
    {
        super(c);
    }

    public void addOrUpdate(Contact contact)
    {
        if(contains(contact.getId()))
            update(contact);
        else
            add(contact);
    }

    public void update(Contact contact)
    {
        Contact updated = getById(contact.getId());
        if(updated == null)
            return;

        updated.update(contact);
    }

    public Contact getById(long id)
    {
        for(Contact contact : this)
            if(id == contact.getId())
                return contact;

        return null;
    }

    public ContactCollection getForGroup(long groupId)
    {
        // Long.MIN_VALUE means no group filter, and this very collection is returned rather than a
        // copy, so changes to the result change this list.
        if(groupId == Long.MIN_VALUE)
            return this;

        ContactCollection result = new ContactCollection();

        // A contact joins the result when its getGroups() contains the id, and the result keeps
        // this list's order.
        for(Contact contact : this)
            if(contact.getGroups().contains(groupId))
                result.add(contact);

        return result;
    }

    public boolean contains(long id)
    {
        for(Contact contact : this)
            if(id == contact.getId())
                return true;

        return false;
    }
}
