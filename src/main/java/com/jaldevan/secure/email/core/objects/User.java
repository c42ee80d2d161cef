/*
 * Holds the signed-in user's id, name, password, datacenter and CSE flag as plain mutable fields,
 * reached only through getters and setters, and is Serializable with a fixed version id.
 */
package com.jaldevan.secure.email.core.objects;

import com.jaldevan.secure.email.confideskserverapi.models.Datacenter;

import java.io.Serializable;

/**
 * The user of this session, as the login screen and the login replies give it.
 */
public class User implements Serializable {

    /**
     * Fixed, so a serialized user stays readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String userName;
    private String password;
    private Datacenter datacenter;
    /**
     * The service copies this flag into its saved session and writes it back here when the session
     * is restored.
     */
    private boolean cseUser;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Datacenter getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(Datacenter datacenter) {
        this.datacenter = datacenter;
    }

    public boolean isCseUser() {
        return cseUser;
    }

    public void setCseUser(boolean cseUser) {
        this.cseUser = cseUser;
    }
}
