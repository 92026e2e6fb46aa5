package com.zalrato.parents.whitelabel;

/**
 * Single-school flavor: the default menu, but no generic school name before the server sends the
 * school's own, as the other single-school flavors do.
 */
public class DEWhiteLabelComecoLeme extends DEWhiteLabelDefault {
    @Override
    public String getDefaultSchoolName() {
        return "";
    }
}
