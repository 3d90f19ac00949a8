/*
 * Sets the alignment of named columns. The map from column ref to alignment comes from the
 * constructor, or from its text form through setMapAsString, which replaces it.
 */
package com.alneren.ops;

import com.alneren.ListUtils;
import com.alneren.TableColumn;
import com.alneren.TableManager;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class OpAlignColumns extends Op {

  public static final String id = "align";

  public Map<String, String> map;

  @DataBoundConstructor
  public OpAlignColumns(Map<String, String> map) {
    this.map = map;
  }

  @DataBoundSetter
  public void setMapAsString(String mapAsString) {
    this.map = ListUtils.stringToKeyValueMap(mapAsString);
  }

  public String getMapAsString() {
    return ListUtils.stringFromKeyValueMap(map);
  }

  @Override
  public void accept(TableManager table) {
    // Nothing is registered when there is no mapping.
    if (map == null || map.isEmpty()) return;

    // Deferred until the table's columns exist, because getColumn needs them; keys that name no
    // column are skipped.
    table.onColumnsInitialized(
        () -> {
          for (Map.Entry<String, String> entry : map.entrySet()) {
            TableColumn column = table.getColumn(entry.getKey());
            if (column != null) {
              // A null alignment is stored as an empty string.
              column.alignment = StringUtils.defaultIfEmpty(entry.getValue(), "");
            }
          }
        });
  }

  @Extension
  public static class OpDescriptor extends Descriptor<Op> {
    @Override
    public String getDisplayName() {
      return "Align Columns";
    }
  }
}
