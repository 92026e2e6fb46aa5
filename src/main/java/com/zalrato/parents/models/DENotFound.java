/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalrato.parents.models;

public class DENotFound {

}
