/*
 * Keeps groups keyed by their long id. addOrUpdate merges into an existing group with the same id
 * or appends a new one, and each lookup scans the list in order and returns the first match.
 */
package com.jaldevan.secure.email.confideskserverapi.collections;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Group;

import java.util.ArrayList;
import java.util.Collection;

public class GroupCollection extends ArrayList<Group> implements CObject
{
    public GroupCollection() {}

    public GroupCollection(Collection<? extends Group> c)
    {
        super(c);
    }

    public void addOrUpdate(Group group)
    {
        if(contains(group.getId()))
            update(group);
        else
            add(group);
    }

    public void update(Group group)
    {
        Group updatedGroup = getById(group.getId());
        if(updatedGroup == null)
            return;

        // Only the name is copied from the incoming group. The stored instance stays in the list,
        // so references held elsewhere see the change.
        updatedGroup.setName(group.getName());
    }

    public Group getById(long id)
    {
        for(Group group : this)
            if(id == group.getId())
                return group;

        return null;
    }

    public boolean contains(long id)
    {
        for(Group group : this)
            if(id == group.getId())
                return true;

        return false;
    }
}
