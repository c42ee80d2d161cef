/*
 * An ArrayList of SharedOwner items that also implements CObject, with no behaviour of its own.
 */
package com.jaldevan.secure.email.confideskserverapi.collections;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.SharedOwner;

import java.util.ArrayList;

public class SharedOwnerCollection extends ArrayList<SharedOwner> implements CObject
{
}
