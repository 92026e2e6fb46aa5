package com.zalrato.common.database;

/**
 * A table column: its name and SQLite type.
 */
public abstract class DEDatabaseColumn {

    private final String name;

    public DEDatabaseColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract String getType();
}
