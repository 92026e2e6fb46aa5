package com.zalrato.common.util;

/**
 * An item that DEPopupSelect can list by its name.
 */
public interface DENamedObject {

    String getName();
}
