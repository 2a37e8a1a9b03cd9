/*
 * Holds the user's email, fixed at construction.
 */
package com.calvezo.app.api.model;

public class User {

    private String mEmail;

    public User(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }
}
