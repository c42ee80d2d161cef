/*
 * An ArrayList of PublicKey items that also implements CObject, with no behaviour of its own.
 */
package com.jaldevan.secure.email.confideskserverapi.collections;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.PublicKey;

import java.util.ArrayList;

public class PublicKeyCollection extends ArrayList<PublicKey> implements CObject
{
}
