/*
 * Binds a Category to the online_account element; its entries come from the base class unchanged.
 */
package com.jaldevan.secure.email.locker.models.categories;

import com.jaldevan.secure.email.locker.models.MappingTags;

import org.simpleframework.xml.Root;

@Root(name = MappingTags.OnlineAccountsCategory.TAG_ROOT)
public class OnlineAccountsCategory extends Category {



}
