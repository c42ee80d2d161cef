/*
 * Maps the categories element to a list holding one object per category type. Each object is
 * written inline under its subclass's own element name. check leaves a list of nine untouched.
 * Otherwise it walks the nine types in a fixed order and inserts each missing one at its position
 * in that order. A type that cannot be instantiated is logged and left out.
 */
package com.jaldevan.secure.email.locker.models;

import android.util.Log;

import com.jaldevan.secure.email.locker.models.categories.AccessCodesCategory;
import com.jaldevan.secure.email.locker.models.categories.BankAccountsCategory;
import com.jaldevan.secure.email.locker.models.categories.Category;
import com.jaldevan.secure.email.locker.models.categories.CreditCardsCategory;
import com.jaldevan.secure.email.locker.models.categories.DevicesCategory;
import com.jaldevan.secure.email.locker.models.categories.EmailAccountsCategory;
import com.jaldevan.secure.email.locker.models.categories.GeneralCategory;
import com.jaldevan.secure.email.locker.models.categories.IdentityCardsCategory;
import com.jaldevan.secure.email.locker.models.categories.OnlineAccountsCategory;
import com.jaldevan.secure.email.locker.models.categories.VehiclesCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = MappingTags.CategoriesWrapper.TAG_ROOT)
public class CategoriesWrapper implements Serializable {

    /**
     * Matches the nine types in the union below and the nine calls in check.
     */
    private final int AVAILABLE_CATEGORIES_COUNT = 9;

    /**
     * The union lets one list hold mixed subclasses. The XML element name decides which class is
     * built on read, and required=false lets any category be absent.
     */
    @ElementListUnion(value = {
            @ElementList(type = AccessCodesCategory.class, inline = true, required = false),
            @ElementList(type = BankAccountsCategory.class, inline = true, required = false),
            @ElementList(type = CreditCardsCategory.class, inline = true, required = false),
            @ElementList(type = DevicesCategory.class, inline = true, required = false),
            @ElementList(type = EmailAccountsCategory.class, inline = true, required = false),
            @ElementList(type = IdentityCardsCategory.class, inline = true, required = false),
            @ElementList(type = OnlineAccountsCategory.class, inline = true, required = false),
            @ElementList(type = VehiclesCategory.class, inline = true, required = false),
            @ElementList(type = GeneralCategory.class, inline = true, required = false)
    })
    private List<Category> categories = new ArrayList<>();

    public List<Category> getCategories() {
        return categories;
    }

    public void check() {
        // Only the size is compared here; which types are present is not inspected on this path.
        if( categories.size() == AVAILABLE_CATEGORIES_COUNT){
            return;
        }

        // Insertions run in index order, so each one sees the earlier inserts. For example, with
        // only Devices and General loaded, AccessCodes goes to 0, BankAccounts to 1, CreditCards
        // to 2, and Devices is found at 3. Email is then inserted at 4, Identity at 5, Online at 6
        // and Vehicles at 7, leaving General at 8.
        addCategoryIfNotExists(0, AccessCodesCategory.class);
        addCategoryIfNotExists(1, BankAccountsCategory.class);
        addCategoryIfNotExists(2, CreditCardsCategory.class);
        addCategoryIfNotExists(3, DevicesCategory.class);
        addCategoryIfNotExists(4, EmailAccountsCategory.class);
        addCategoryIfNotExists(5, IdentityCardsCategory.class);
        addCategoryIfNotExists(6, OnlineAccountsCategory.class);
        addCategoryIfNotExists(7, VehiclesCategory.class);
        addCategoryIfNotExists(8, GeneralCategory.class);
    }

    private void addCategoryIfNotExists(int index, Class<? extends Category> categoryClass) {
        if(!hasCategory(categoryClass)){
            try {
                // newInstance needs an accessible no-arg constructor, which the subclasses get
                // implicitly because they declare none.
                categories.add(index, categoryClass.newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                Log.e("JALDEVAN_DEBUG", e.getMessage());
            }
        }
    }

    private boolean hasCategory(Class<? extends Category> category) {
        boolean result = false;
        for (Category cat : categories) {
            // Exact class equality, so an object of a further subclass would not count as the
            // requested type.
            if( cat.getClass().equals(category)){
                result = true;
                break;
            }
        }

        return result;
    }
}
