/*
 * Plain mutable holder for one custom field of a student: its id, label, current value, the access
 * level for parents and for the school, and a sort position. Each value has a getter and setter
 * pair, and the two access setters are the only ones that touch their input.
 */
package com.zalrato.parents.models;

/**
 * A school-defined field of a student. accessParents and accessSchool hold the access level,
 * where "edit" means editable; they are never null.
 */
public class DECustomField {
    private String idField = "";
    private String description = "";
    private String value = "";
    private String accessParents = "";
    private String accessSchool = "";
    /**
     * Starts at 0. This class only stores the position and never orders fields by it.
     */
    private int sortField = 0;

    public final String getIdField() {
        return this.idField;
    }

    public final void setIdField(String idField) {
        this.idField = idField;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getAccessParents() {
        return this.accessParents;
    }

    public final void setAccessParents(String accessParents) {
        // A null level becomes "", so a check such as getAccessParents().equals("edit") needs no
        // null guard first.
        this.accessParents = accessParents == null ? "" : accessParents;
    }

    public final String getAccessSchool() {
        return this.accessSchool;
    }

    public final void setAccessSchool(String accessSchool) {
        // Same null rule as setAccessParents. The other setters store whatever they are given,
        // null included.
        this.accessSchool = accessSchool == null ? "" : accessSchool;
    }

    public final int getSortField() {
        return this.sortField;
    }

    public final void setSortField(int sortField) {
        this.sortField = sortField;
    }
}
