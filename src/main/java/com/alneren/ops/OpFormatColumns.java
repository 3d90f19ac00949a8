/*
 * Attaches display formatters to columns, using a map of column reference to format string that
 * ListUtils reads from and writes to text. Inside the callback registered with
 * onColumnsInitialized, each resolved column gets a formatter built by ValueFormatter.create, has
 * its format string recorded and takes the formatter's default alignment when it has none. A
 * format string that makes creation throw a RuntimeException leaves that column returning an
 * UnexpectedValueException for every value, with no format string.
 */
package com.alneren.ops;

import com.alneren.ListUtils;
import com.alneren.TableColumn;
import com.alneren.TableManager;
import com.alneren.compiler.ValueException;
import com.alneren.compiler.ValueFormatter;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class OpFormatColumns extends Op {
  public static final String id = "format";

  public Map<String, String> map;

  @DataBoundConstructor
  public OpFormatColumns(Map<String, String> map) {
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
        if (column == null)
          continue;

        try {
          ValueFormatter formatter = ValueFormatter.create(entry.getValue());
          column.formatter = formatterWithExceptionCheck(formatter);
          column.formatString = entry.getValue();

          // An alignment already set on the column is kept; the formatter's default only fills an
          // empty one.
          if (StringUtils.isEmpty(column.alignment))
            column.alignment = formatter.defaultAlignment();
        } catch (RuntimeException ignore) {
          // The same exception object is returned for every cell of the column, and the format
          // string is cleared so the column carries no format string for it.
          column.formatter = formatterTypeError(new ValueException.UnexpectedValueException());
          column.formatString = null;
        }
      }
    });
  }

  private static Function<Object, Object> formatterWithExceptionCheck(ValueFormatter formatter) {
    // Values that are already exceptions pass through unformatted so error values stay visible;
    // any other value goes through safeFormat.
    return value -> value instanceof Exception ? value : formatter.safeFormat(value);
  }

  private static Function<Object, Object> formatterTypeError(ValueException.UnexpectedValueException exception) {
    // Ignores its input and returns the one captured exception for every value.
    return value -> exception;
  }

  @Extension
  public static class OpDescriptor extends Descriptor<Op> {
    @Override
    public String getDisplayName() {
      return "Format Columns";
    }
  }
}
