package com.zalrato.parents.models;

/**
 * A person allowed to pick the student up, from the student's older "pickers" list of names. The
 * full picker with document and photo is com.zalrato.common.models.DEPicker.
 */
public class DEPicker {
    private final String name;

    public DEPicker(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }
}
