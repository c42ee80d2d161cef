/*
 * Binds a Category to the identity_card element; its entries come from the base class.
 */
package com.jaldevan.secure.email.locker.models.categories;

import com.jaldevan.secure.email.locker.models.MappingTags;

import org.simpleframework.xml.Root;

@Root(name = MappingTags.IdentityCardsCategory.TAG_ROOT)
public class IdentityCardsCategory extends Category {



}
