package com.alneren.filemanager;

import hudson.util.ListBoxModel;

import org.apache.commons.lang.StringUtils;

/**
 * Action to take when a pasted file already exists in the target directory.
 */
public enum FileConflict {
    FAIL("Fail if the file exists"),
    REPLACE("Replace the existing file"),
    SKIP("Skip the file");

    private final String label;

    FileConflict(String label) {
        this.label = label;
    }

    /**
     * Converts an input string to a conflict action, defaulting to failing when empty.
     */
    public static FileConflict fromString(String value) {
        if (StringUtils.isEmpty(value)) {
            return FAIL;
        }
        return valueOf(value.toUpperCase());
    }

    /**
     * Returns a list of the supported conflict actions.
     */
    public static ListBoxModel getListModel() {
        ListBoxModel items = new ListBoxModel();
        for (FileConflict conflict : values()) {
            items.add(new ListBoxModel.Option(conflict.label, conflict.name().toLowerCase()));
        }
        return items;
    }
}
