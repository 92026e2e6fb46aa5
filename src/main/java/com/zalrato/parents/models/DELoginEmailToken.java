/*
 * Carries the e-mail, password and register code of a pending login together with the token, each
 * as a mutable field with a getter and setter pair.
 */
package com.zalrato.parents.models;

import java.io.Serializable;

/**
 * A new e-mail login waiting for the token sent by e-mail. Travels between screens as the
 * Serializable extra "data".
 */
public class DELoginEmailToken implements Serializable {

    /**
     * Every field is a String, so the Serializable form holds no member that cannot be serialized.
     */
    private String email = "";
    private String password = "";
    private String registerCode = "";
    /**
     * Starts as "", like the other fields, and is filled through setDEToken.
     */
    private String DEToken = "";

    public final String getEmail() {
        return this.email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getPassword() {
        return this.password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final String getRegisterCode() {
        return this.registerCode;
    }

    public final void setRegisterCode(String registerCode) {
        this.registerCode = registerCode;
    }

    public final String getDEToken() {
        return this.DEToken;
    }

    public final void setDEToken(String token) {
        this.DEToken = token;
    }
}
