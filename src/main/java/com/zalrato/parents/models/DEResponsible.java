package com.zalrato.parents.models;

/**
 * A responsible of a student with the kinship to the student, e.g. "Mãe".
 */
public class DEResponsible {
    private final String name;
    private final String kinshipName;

    public DEResponsible(String name, String kinshipName) {
        this.name = name;
        this.kinshipName = kinshipName;
    }

    public final String getName() {
        return this.name;
    }

    public final String getKinshipName() {
        return this.kinshipName;
    }
}
