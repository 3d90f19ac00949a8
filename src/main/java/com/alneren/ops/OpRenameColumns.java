/*
 * Sets new display names on columns from a map of column reference to new name, read from and
 * written to text through ListUtils. Inside the callback registered with onColumnsInitialized,
 * each entry whose reference resolves to a column with a non-negative index has its name replaced.
 * References that do not resolve, and columns with a negative index, are left unchanged.
 */
package com.alneren.ops;

import com.alneren.ListUtils;
import com.alneren.TableColumn;
import com.alneren.TableManager;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.Map;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class OpRenameColumns extends Op {
  public static final String id = "rename";

  public Map<String, String> map;

  @DataBoundConstructor
  public OpRenameColumns(Map<String, String> map) {
    this.map = map;
  }

  @SuppressWarnings("unused")
  @DataBoundSetter
  public void setMapAsString(String mapAsString) {
    this.map = ListUtils.stringToKeyValueMap(mapAsString);
  }

  @SuppressWarnings("unused")
  public String getMapAsString() {
    return ListUtils.stringFromKeyValueMap(this.map);
  }

  @Override
  public void accept(TableManager table) {
    if (map == null || map.isEmpty())
      return;

    table.onColumnsInitialized(() -> {
      for (Map.Entry<String, String> entry : map.entrySet()) {
        TableColumn column = table.getColumn(entry.getKey());
        // Columns with a negative index keep their name.
        if (column == null || column.index < 0)
          continue;

        column.name = entry.getValue();
      }
    });
  }

  @Extension
  public static class OpDescriptor extends Descriptor<Op> {
    @Override
    public String getDisplayName() {
      return "Rename Columns";
    }
  }
}
