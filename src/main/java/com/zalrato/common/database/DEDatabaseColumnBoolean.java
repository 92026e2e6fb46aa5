/*
 * Column kind for flags. getBoolean gives the value to write, for example Boolean.TRUE becomes 1
 * and Boolean.FALSE becomes 0.
 */
package com.zalrato.common.database;

/**
 * Stored as INTEGER 1 or 0.
 */
public class DEDatabaseColumnBoolean extends DEDatabaseColumn {

    public DEDatabaseColumnBoolean(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "INTEGER";
    }

    /**
     * Null counts as false.
     */
    public static int getBoolean(Boolean value) {
        return Boolean.TRUE.equals(value) ? 1 : 0;
    }
}
