package com.zalrato.parents.models;

/**
 * List item standing for "nothing found" in a calendar search; has no fields.
 */
public class DENoSearchResult {

}
