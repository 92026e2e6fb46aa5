/*
 * Holds one group of custom fields: id, name, sort position, two visibility flags and its own list
 * of DECustomField. The list is created once and never replaced, so a group always has a list,
 * which stays empty until fields are added through getFields().
 */
package com.zalrato.parents.models;

import java.util.ArrayList;

/**
 * A named group of a student's custom fields, with whom it is shown to.
 */
public class DECustomFieldGroup {
    private String idGroup = "";
    private String name = "";
    private int sortField = 0;
    /**
     * Both flags start true, so a new group is visible to the school and to parents until a setter
     * says otherwise.
     */
    private boolean visibleToSchool = true;
    private boolean visibleToParents = true;
    /**
     * Final and created here, so getFields() never returns null and every caller works on this
     * same list.
     */
    private final ArrayList<DECustomField> fields = new ArrayList<>();

    public final String getIdGroup() {
        return this.idGroup;
    }

    public final void setIdGroup(String idGroup) {
        this.idGroup = idGroup;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getSortField() {
        return this.sortField;
    }

    public final void setSortField(int sortField) {
        this.sortField = sortField;
    }

    public final boolean isVisibleToSchool() {
        return this.visibleToSchool;
    }

    public final void setVisibleToSchool(boolean visibleToSchool) {
        this.visibleToSchool = visibleToSchool;
    }

    public final boolean isVisibleToParents() {
        return this.visibleToParents;
    }

    public final void setVisibleToParents(boolean visibleToParents) {
        this.visibleToParents = visibleToParents;
    }

    /**
     * The list itself, so callers add fields to it directly.
     */
    public final ArrayList<DECustomField> getFields() {
        return this.fields;
    }
}
