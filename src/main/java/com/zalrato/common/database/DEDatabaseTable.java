/*
 * Mutable description that DEDatabaseBase turns into CREATE TABLE. Name and key must be set first.
 * The key becomes the PRIMARY KEY and the other columns follow in the order addTableColumn
 * received them.
 */
package com.zalrato.common.database;

import java.util.ArrayList;

/**
 * Table definition: a name, a key column (the primary key) and the other columns.
 */
public class DEDatabaseTable {

    private String name;
    private DEDatabaseColumn tableKey;
    /**
     * getTableColumns returns this very list, so changes made through it change the definition.
     */
    private final ArrayList<DEDatabaseColumn> tableColumns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DEDatabaseColumn getTableKey() {
        return tableKey;
    }

    public void setTableKey(DEDatabaseColumn tableKey) {
        this.tableKey = tableKey;
    }

    public ArrayList<DEDatabaseColumn> getTableColumns() {
        return tableColumns;
    }

    public void addTableColumn(DEDatabaseColumn column) {
        tableColumns.add(column);
    }
}
