/*
 * Binds a Category to the general element; its entries come from the base class.
 */
package com.jaldevan.secure.email.locker.models.categories;

import com.jaldevan.secure.email.locker.models.MappingTags;

import org.simpleframework.xml.Root;

@Root(name = MappingTags.GeneralCategory.TAG_ROOT)
public class GeneralCategory extends Category {



}
