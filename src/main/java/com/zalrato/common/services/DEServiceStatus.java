package com.zalrato.common.services;

/**
 * Loading state of an asynchronously fetched item, such as an image.
 */
public enum DEServiceStatus {
    UNKNOWN,
    EXCECUTING,
    COMPLETED,
    ERROR
}
