/*
 * Holds one address-book entry: id, name, group ids, three email and three phone slots, postal
 * fields and the contact's public keys. The string fields start as empty strings rather than null,
 * and the groups and keys start as empty collections. getEmails and getSelectedEmail turn the
 * three email slots into a list and a chosen recipient address, and the update methods replace all
 * details at once.
 */
package com.jaldevan.secure.email.confideskserverapi.models.contacts;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.collections.PublicKeyCollection;

import java.util.ArrayList;
import java.util.List;

public class Contact implements CObject {

    private static final long serialVersionUID = 1L;

    private long id;
    private String name = "";
    /**
     * update stores the caller's list itself, so later changes to that list show up here.
     */
    private List<Long> groups = new ArrayList<>();
    private String email1 = "";
    private String email2 = "";
    private String email3 = "";
    private String phone1 = "";
    private String phone2 = "";
    private String phone3 = "";
    private String address = "";
    private String city = "";
    private String zip = "";
    private String country = "";
    private PublicKeyCollection publicKeys = new PublicKeyCollection();
    /**
     * Slot 1 to 3 read by getSelectedEmail, starting at 1; any other number selects the third slot
     * there.
     */
    private int selectedEmail = 1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public List<Long> getGroups() {
        return groups;
    }

    public String getEmail1() {
        return email1;
    }

    public String getEmail2() {
        return email2;
    }

    public String getEmail3() {
        return email3;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getPhone3() {
        return phone3;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    public PublicKeyCollection getPublicKeys() {
        return publicKeys;
    }

    public void setPublicKeys(PublicKeyCollection publicKeys) {
        this.publicKeys = publicKeys;
    }

    /** The non-empty addresses among email1..3, in their order. */
    public List<String> getEmails() {
        List<String> emails = new ArrayList<>();
        // Slots are checked in order, so a list position differs from the slot number when an
        // earlier slot is empty.
        for (String email : new String[]{email1, email2, email3})
            if (email != null && !email.isEmpty())
                emails.add(email);
        return emails;
    }

    /** Chooses the address (1..3) that mail to this contact goes to. */
    public void selectEmail(int n) {
        selectedEmail = n;
    }

    public String getSelectedEmail() {
        String email = selectedEmail == 1 ? email1 : selectedEmail == 2 ? email2 : email3;
        return email == null || email.isEmpty() ? getEmails().get(selectedEmail - 1) : email;
    }

    public void update(String name, List<Long> groups, String email1, String email2, String email3,
                       String phone1, String phone2, String phone3, String address, String city, String zip, String country) {
        this.name = name;
        this.groups = groups;
        this.email1 = email1;
        this.email2 = email2;
        this.email3 = email3;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.phone3 = phone3;
        this.address = address;
        this.city = city;
        this.zip = zip;
        this.country = country;
    }

    public void update(Contact other) {
        update(other.name, other.groups, other.email1, other.email2, other.email3,
                other.phone1, other.phone2, other.phone3, other.address, other.city, other.zip, other.country);
        // Copies everything but id and selectedEmail; the group list and key collection become
        // shared with other, not copied.
        publicKeys = other.publicKeys;
    }
}
