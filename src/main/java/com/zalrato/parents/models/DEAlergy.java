package com.zalrato.parents.models;

/**
 * One allergy of a student, as the plain text the school keeps.
 */
public class DEAlergy {
    private final String name;

    public DEAlergy(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }
}
