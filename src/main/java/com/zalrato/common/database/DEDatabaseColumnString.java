/*
 * Column kind declared TEXT in the generated CREATE TABLE statement.
 */
package com.zalrato.common.database;

public class DEDatabaseColumnString extends DEDatabaseColumn {

    public DEDatabaseColumnString(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "TEXT";
    }
}
