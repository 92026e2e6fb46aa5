package com.zalrato.parents.models;

/**
 * Credentials typed on the e-mail login screen. crmId stays "" unless a CRM login supplies it, and
 * is sent only when not empty.
 */
public class DELoginEmail {

    private String email = "";
    private String password = "";
    private String registerCode = "";
    private String crmId = "";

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

    public final String getCrmId() {
        return this.crmId;
    }
}
