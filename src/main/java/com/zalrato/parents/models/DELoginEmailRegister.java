/*
 * Plain mutable holder for the e-mail, password and register code typed on the register screen.
 * Unlike DELoginEmailJoin and DELoginEmailToken, it does not implement Serializable.
 */
package com.zalrato.parents.models;

/**
 * Data typed on the register screen for a new e-mail login.
 */
public class DELoginEmailRegister {

    /**
     * All three fields start as "", so the getters return "" rather than null until a setter runs.
     */
    private String email = "";
    private String password = "";
    private String registerCode = "";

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
}
