package com.zalrato.parents.models;

/**
 * How a medicine is given (e.g. drops, tablet). Id 0 with an empty name means none chosen.
 */
public class DEMedicinePresentation {
    private final int id;
    private final String name;

    public DEMedicinePresentation() {
        this(0, "");
    }

    public DEMedicinePresentation(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public final int getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }
}
