package com.zalrato.parents.models;

/**
 * The server operation running on a post: none, being created or being removed.
 */
public enum DEPostOperation {
    OPERATION_NONE,
    OPERATION_CREATE,
    OPERATION_REMOVE
}
