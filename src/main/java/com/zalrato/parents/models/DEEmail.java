package com.zalrato.parents.models;

/**
 * The e-mail address an enrollment contract is sent to, as typed.
 */
public class DEEmail {

    private final String email;

    public DEEmail(String email) {
        this.email = email;
    }

    public final String getEmail() {
        return this.email;
    }
}
