package com.zalrato.parents.models;

/**
 * List item standing for a loading row; has no fields.
 */
public class DELoadingBlock {

}
