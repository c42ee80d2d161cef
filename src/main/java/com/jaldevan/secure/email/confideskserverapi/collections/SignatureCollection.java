/*
 * A list of signatures whose getById scans the list in order and returns the first signature with
 * the given long id, or null when none matches.
 */
package com.jaldevan.secure.email.confideskserverapi.collections;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.Signature;

import java.util.ArrayList;

public class SignatureCollection extends ArrayList<Signature> implements CObject
{
    public Signature getById(long signatureId)
    {
        Signature signature = null;

        for(Signature tmpSignature : this)
            if(tmpSignature.getId() == signatureId)
            {
                signature = tmpSignature;
                break;
            }

        return signature;
    }
}
