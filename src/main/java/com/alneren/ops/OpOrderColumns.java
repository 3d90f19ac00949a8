/*
 * Gives the listed columns consecutive order numbers 0, 1, 2… in list order, using a list bound as
 * text through ListUtils. References that do not resolve use up no number; for example [b, x, a]
 * with x unknown gives b=0 and a=1. Columns not listed keep whatever order they already had. In a
 * focused preview of a ViewTable no order is changed.
 */
package com.alneren.ops;

import com.alneren.ListUtils;
import com.alneren.TableColumn;
import com.alneren.TableManager;
import com.alneren.views.ViewTable;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class OpOrderColumns extends Op {
  public static final String id = "order";

  public List<Object> columns;

  @DataBoundConstructor
  public OpOrderColumns(List<Object> columns) {
    this.columns = columns;
  }

  @SuppressWarnings("unused")
  @DataBoundSetter
  public void setColumnsAsString(String columnsAsString) {
    this.columns = ListUtils.stringToList(columnsAsString, false);
  }

  @SuppressWarnings("unused")
  public String getColumnsAsString() {
    return ListUtils.stringFromList(this.columns);
  }

  @Override
  public void accept(TableManager table) {
    if (columns == null || columns.isEmpty())
      return;

    boolean isFocusedTablePreview = table.isFocusedPreview() && table.getView() instanceof ViewTable;

    table.onColumnsInitialized(() -> {
      // Advanced only when a column is actually assigned, so the numbers stay contiguous.
      int order = 0;
      for (Object columnRef : columns) {
        TableColumn column = table.getColumn(columnRef.toString());
        if (column == null || isFocusedTablePreview)
          continue;

        column.order = order++;
      }
    });
  }

  @Extension
  public static class OpDescriptor extends Descriptor<Op> {
    @Override
    public String getDisplayName() {
      return "Order Columns";
    }
  }
}
