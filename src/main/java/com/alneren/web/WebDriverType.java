package com.alneren.web;

import hudson.util.ListBoxModel;

import org.apache.commons.lang.StringUtils;

/**
 * Type of web driver to use.
 */
public enum WebDriverType {
    CHROME,
    EDGE,
    ;

    /**
     * Converts an input string to a web driver type, defaulting to Chrome when empty.
     */
    public static WebDriverType fromString(String name) {
        // Null or empty gives CHROME. Other input is upper-cased, so "edge" gives EDGE, and
        // unknown names throw IllegalArgumentException.
        if (StringUtils.isEmpty(name))
            return CHROME;

        /* Throws an exception if the web driver is not supported */
        return valueOf(name.toUpperCase());
    }

    /**
     * Returns a list of the supported web driver types.
     */
    public static ListBoxModel getListModel() {
        final ListBoxModel items = new ListBoxModel();
        items.add("Chrome", CHROME.toString());
        items.add("Edge", EDGE.toString());
        return items;
    }

    @Override
    public String toString() {
        // Lower-case names are the list box values, and fromString reads them back.
        return name().toLowerCase();
    }
}
