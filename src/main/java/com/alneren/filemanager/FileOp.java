package com.alneren.filemanager;

import com.alneren.JsonHelper;

import hudson.model.Describable;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundSetter;

public abstract class FileOp implements Describable<FileOp>, Serializable {
    private static final long serialVersionUID = 3234432575671824074L;

    public String label;

    /** Allows toggling the op on or off without deleting it. */
    private boolean disabled;

    public static FileOp fromJson(JSONObject json) {
        FileOp op = JsonHelper.fromJson(json, FileOp.class);
        // Read separately because a missing "disabled" key means enabled.
        op.disabled = json.optBoolean("disabled", false);
        return op;
    }

    public static JSONObject toJson(FileOp op) {
        JSONObject json = JsonHelper.toJson(op);

        // Written only when true, so enabled ops serialize without the key.
        if (op.disabled) {
            json.put("disabled", true);
        }

        return json;
    }

    protected FileOp(String label) {
        this.label = label;
    }

    @DataBoundSetter
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    protected String formatDescription(String format, Object... args) {
        // A non-blank label replaces the generated description entirely.
        if (!StringUtils.isBlank(label)) {
            return label;
        } else {
            return String.format(format, args);
        }
    }

    public abstract String getDescription();

    public abstract void run(FileContext context) throws Exception;

    /**
     * Checks if this {@link FileOp} has child {@link FileOp}s. If true, then
     * {@link #getChildren()} should return a valid list of {@link FileOp}s to optionally execute in the current state.
     * 
     * @return Whether or not this op branches the other ops.
     */
    public boolean hasChildren() {
        return false;
    }

    /**
     * Gets the child {@link FileOp}s following this op. May be optionally executed in the current state.
     */
    public List<FileOp> getChildren() {
        return Collections.emptyList();
    }

    protected static List<FileOp> toFileOpList(List<?> list) {
        // A missing list yields an immutable empty list.
        if (list == null) {
            return Collections.emptyList();
        }
        if (list instanceof JSONArray) {
            return JsonHelper.fromJson((JSONArray) list, FileOp::fromJson);
        } else {
            // Anything other than a JSONArray is taken to be a list of FileOp already.
            return (List<FileOp>) list;
        }
    }
}
