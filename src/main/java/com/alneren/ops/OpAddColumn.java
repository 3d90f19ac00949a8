/*
 * Adds a column holding either one value, passed to the table as a string, or a list of values;
 * the form's type choice decides which field fills value.
 */
package com.alneren.ops;

import com.alneren.ListUtils;
import com.alneren.TableManager;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;

public class OpAddColumn extends Op {

  public static final String id = "add";

  public final String name;
  public Object value;

  @DataBoundConstructor
  public OpAddColumn(String name, Object value, String type, String singleValue, String listValue) {
    this.name = name;
    // "single" and "list" come from the form; any other type, including null, keeps the value
    // argument as given.
    if ("single".equals(type)) {
      this.value = singleValue;
    } else if ("list".equals(type)) {
      this.value = ListUtils.stringToList(listValue, true);
    } else {
      this.value = value;
    }
  }

  public String getSingleValue() {
    return value instanceof String ? value.toString() : null;
  }

  public String getListValue() {
    return value instanceof List ? ListUtils.stringFromList((List) value) : null;
  }

  /**
   * True for any value that is not a List, including a single string and null.
   */
  public boolean isFormulaColumn() {
    return !(value instanceof List);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void accept(TableManager table) {
    // A list goes to the list overload; anything else is passed as its string form.
    if (value instanceof List) {
      table.addColumn(name, (List<Object>) value);
    } else {
      table.addColumn(name, value.toString());
    }
  }

  @Extension
  public static class OpDescriptor extends Descriptor<Op> {
    @Override
    public String getDisplayName() {
      return "Add Column";
    }
  }
}
