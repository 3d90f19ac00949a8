/*
 * Chooses how the source is converted into a table: it sets a conversion type, where null means
 * autodetect, and optionally a list of columns. The column list comes from the constructor or from
 * its text form through setColumnsAsString. The descriptor offers autodetect first, followed by
 * the known types in sorted order.
 */
package com.alneren.ops;

import com.alneren.ListUtils;
import com.alneren.TableConverter;
import com.alneren.TableManager;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class OpConvertSource extends Op {

  public static final String id = "convert";

  public String type;
  public List<Object> columns;

  @DataBoundConstructor
  public OpConvertSource(String type, List<Object> columns) {
    // The autodetect option submits an empty string, which is stored as null.
    this.type = StringUtils.isEmpty(type) ? null : type;
    this.columns = columns;
  }

  @DataBoundSetter
  public void setColumnsAsString(String columnsAsString) {
    this.columns = ListUtils.stringToList(columnsAsString, false);
  }

  public String getColumnsAsString() {
    return ListUtils.stringFromList(columns);
  }

  @Override
  public void accept(TableManager table) {
    // Always set, even when null, while columns are only passed on when the list is non-empty.
    table.setConversionType(type);

    if (columns != null && !columns.isEmpty()) {
      table.setConversionColumns(
          columns.stream().map(String::valueOf).collect(Collectors.toList()));
    }
  }

  @Extension
  public static class OpDescriptor extends Descriptor<Op> {

    @Override
    public String getDisplayName() {
      return "Convert Source";
    }

    public ListBoxModel doFillTypeItems() {
      ListBoxModel items = new ListBoxModel();
      items.add(new ListBoxModel.Option("autodetect", ""));
      TableConverter.getConversionTypes().stream().sorted().forEach(items::add);
      return items;
    }
  }
}
