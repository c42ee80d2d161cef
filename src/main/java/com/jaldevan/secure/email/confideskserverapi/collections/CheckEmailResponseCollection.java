/*
 * An ArrayList of CheckEmailResponse items that also implements CObject, so the list can be passed
 * wherever a CObject is expected.
 */
package com.jaldevan.secure.email.confideskserverapi.collections;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.CheckEmailResponse;

import java.util.ArrayList;

public class CheckEmailResponseCollection extends ArrayList<CheckEmailResponse> implements CObject
{
}
