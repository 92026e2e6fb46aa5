package com.zalrato.parents.models;

/**
 * Report-card list item closing one student's card; has no fields. DEReportCardAdapter matches
 * it by its simple class name.
 */
public class DEReportCardClose {

}
