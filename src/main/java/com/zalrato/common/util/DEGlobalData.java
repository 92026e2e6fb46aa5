/*
 * Immutable key/value pair: both fields are final and set only in the constructor, which accepts
 * null for either.
 */
package com.zalrato.common.util;

/**
 * One key/value entry of DEGlobalDataSingleton.
 */
public class DEGlobalData {

    private final String key;
    private final String value;

    public DEGlobalData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
