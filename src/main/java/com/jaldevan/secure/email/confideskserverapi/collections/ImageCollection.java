/*
 * An ArrayList of Image items that also implements CObject and adds no behaviour of its own.
 */
package com.jaldevan.secure.email.confideskserverapi.collections;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.Image;

import java.util.ArrayList;

public class ImageCollection extends ArrayList<Image> implements CObject
{
}
