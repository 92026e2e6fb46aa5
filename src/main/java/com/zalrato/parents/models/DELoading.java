package com.zalrato.parents.models;

/**
 * Report-card list item shown while the report card loads; has no fields. DEReportCardAdapter
 * matches it by its simple class name.
 */
public class DELoading {

}
