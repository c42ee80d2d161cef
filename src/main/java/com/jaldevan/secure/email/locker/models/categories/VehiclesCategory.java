/*
 * Binds a Category to the vehicle element; its entries come from the base class.
 */
package com.jaldevan.secure.email.locker.models.categories;

import com.jaldevan.secure.email.locker.models.MappingTags;

import org.simpleframework.xml.Root;

@Root(name = MappingTags.VehiclesCategory.TAG_ROOT)
public class VehiclesCategory extends Category {



}
