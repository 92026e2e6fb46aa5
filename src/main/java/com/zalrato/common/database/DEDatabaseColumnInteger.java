/*
 * Column kind declared INTEGER in the generated CREATE TABLE statement.
 */
package com.zalrato.common.database;

public class DEDatabaseColumnInteger extends DEDatabaseColumn {

    public DEDatabaseColumnInteger(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "INTEGER";
    }
}
