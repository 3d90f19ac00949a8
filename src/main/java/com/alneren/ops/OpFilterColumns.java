/*
 * Turns a map of column reference to an operator-prefixed operand into row filters on a table. The
 * map is the stored form. setMapAsList and getMapAsList convert it to and from Filter objects for
 * form binding: the operator symbol is joined to the operand on the way in, and
 * ValueFilterer.splitFilterExpression splits them apart on the way out. accept registers a
 * callback with the table. For each entry whose column resolves, the callback builds a predicate
 * with ValueFilterer, adds it through table.addFilter and flags the column as referenced.
 * Filter.OpEnum holds the operator symbols and the labels offered by the descriptor's dropdown.
 */
package com.alneren.ops;

import com.alneren.TableColumn;
import com.alneren.TableManager;
import com.alneren.compiler.ValueExpression;
import com.alneren.compiler.ValueFilterer;

import hudson.Extension;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class OpFilterColumns extends Op {
  public static final String id = "filter";

  /**
   * Keys are column references and values are the operator symbol followed by the operand, as
   * produced by mapFromList; for example BEGINS_WITH with operand "abc" is stored as "^abc".
   */
  public Map<String, String> map;

  @DataBoundConstructor
  public OpFilterColumns(Map<String, String> map) {
    this.map = map;
  }

  @SuppressWarnings("unused")
  @DataBoundSetter
  public void setMapAsList(List<Filter> map) {
    // Converts the bound list into the stored map; when a column appears twice, the later filter's
    // value wins.
    this.map = Filter.mapFromList(map);
  }

  @SuppressWarnings("unused")
  public List<Filter> getMapAsList() {
    return Filter.mapToList(this.map);
  }

  @Override
  public void accept(TableManager table) {
    // With no entries, no callback is registered and no filter is added.
    if (map == null || map.isEmpty())
      return;

    table.onColumnsInitialized(() -> {
      for (Map.Entry<String, String> entry : map.entrySet()) {
        Filter filter = Filter.fromMapEntry(entry);
        TableColumn column = table.getColumn(filter.columnRef);
        // References that do not resolve to a column are skipped silently.
        if (column == null)
          continue;

        // An operand starting with "=" is evaluated as an expression against the table variables
        // once, inside this callback, so every row is compared with the same result rather than a
        // per-row value.
        boolean isFormula = filter.value != null && filter.value.startsWith("=");
        Object filterValue = isFormula
            ? ValueExpression.evaluate(filter.value, table.getVariables())
            : filter.value;

        // A null predicate means ValueFilterer could not build one for this operator and operand,
        // so the entry adds no filter.
        Function<Object, Boolean> function = ValueFilterer.createFilter(filter.op.value, filterValue);
        if (function == null)
          continue;

        // String operators test the column formatter's output and the other operators test the raw
        // value; both lambdas read column.value when the filter runs, so each row sees its own
        // current value.
        if (ValueFilterer.isStringFilter(filter.op.value))
          table.addFilter(() -> function.apply(column.formatter.apply(column.value)));
        else
          table.addFilter(() -> function.apply(column.value));
        column.referencedExternally = true;
      }
    });
  }

  /**
   * One filter row as bound from the form; op is resolved from its symbol and is null when the
   * symbol matches no constant.
   */
  public static class Filter implements Describable<Filter> {
    public enum OpEnum {
      EQUALS("equals", "="),
      NOT_EQUALS("does not equal", "!="),
      GREATER_THAN("is greater than", ">"),
      NOT_LESS_THAN("is greater than or equal to", "!<"),
      LESS_THAN("is less than", "<"),
      NOT_GREATER_THAN("is less than or equal to", "!>"),
      BEGINS_WITH("begins with", "^"),
      DOES_NOT_BEGIN_WITH("does not begin with", "!^"),
      ENDS_WITH("ends with", "$"),
      DOES_NOT_END_WITH("does not end with", "!$"),
      CONTAINS("contains", "("),
      DOES_NOT_CONTAIN("does not contain", "!("),
      IS_ONE_OF("is one of", "?"),
      IS_NOT_ONE_OF("is not one of", "!?");

      public final String label;
      public final String value;

      OpEnum(String label, String value) {
        this.label = label;
        this.value = value;
      }

      /**
       * Linear scan over the constants by symbol; an unmatched or null symbol returns null.
       */
      static OpEnum fromValue(String value) {
        for (OpEnum op : OpEnum.class.getEnumConstants())
          if (op.value.equals(value))
            return op;
        return null;
      }
    }

    public String columnRef;
    public OpEnum op;
    public String value;

    @DataBoundConstructor
    public Filter(String columnRef, String op, String value) {
      this.columnRef = columnRef;
      this.op = OpEnum.fromValue(op);
      this.value = value;
    }

    /**
     * A null map gives null, otherwise one Filter per entry in the map's iteration order.
     */
    public static List<Filter> mapToList(Map<String, String> map) {
      if (map == null)
        return null;

      return map.entrySet()
          .stream()
          .map(Filter::fromMapEntry)
          .collect(Collectors.toList());
    }

    /**
     * Rebuilds the stored map in list order through a LinkedHashMap; on a duplicate column the
     * later value replaces the earlier one but keeps the first position, e.g. [a "=" 1, b "=" 2, a
     * "=" 3] gives {a="=3", b="=2"}.
     */
    public static Map<String, String> mapFromList(List<Filter> list) {
      if (list == null)
        return null;

      return list.stream().collect(Collectors.toMap(
          p -> p.columnRef,
          p -> p.op.value + p.value,
          (p1,p2) -> p2,
          LinkedHashMap::new));
    }

    public static Filter fromMapEntry(Map.Entry<String, String> entry) {
      String columnRef = entry.getKey();
      String[] opValue = ValueFilterer.splitFilterExpression(entry.getValue());
      // Index 0 of the split result is taken as the operator symbol and index 1 as the operand.
      return new Filter(columnRef, opValue[0], opValue[1]);
    }

    @Extension
    public static class ColumnDescriptor extends Descriptor<Filter> {

      @SuppressWarnings("unused")
      public ListBoxModel doFillOpItems() {
        ListBoxModel items = new ListBoxModel();
        for (OpEnum op : OpEnum.class.getEnumConstants())
          items.add(op.label, op.value);
        return items;
      }
    }
  }

  @Extension
  public static class OpDescriptor extends Descriptor<Op> {
    @Override
    public String getDisplayName() {
      return "Filter Columns";
    }
  }
}
