/*
 * A list of datacenters that also remembers the index of the current one, which starts at 0 until
 * setCurrentDatacenter is called.
 */
package com.jaldevan.secure.email.confideskserverapi.collections;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.Datacenter;

import java.util.ArrayList;

public class DatacenterCollection extends ArrayList<Datacenter> implements CObject
{
    private int currentDatacenter;

    public void setCurrentDatacenter(int currentDatacenter)
    {
        this.currentDatacenter = currentDatacenter;
    }

    public Datacenter getCurrentDatacenter()
    {
        // Returns null for an empty list or for an index at or past the end, while a negative
        // index reaches get, which throws IndexOutOfBoundsException.
        if(size() > 0 && currentDatacenter < size())
            return get(currentDatacenter);

        return null;
    }
}
