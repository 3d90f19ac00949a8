/*
 * Adds a CSS style built from the bg and fg colours to the table's styles. The style can be
 * limited to the listed columns and, when a rule is set, to rows where the rule is true. The rule
 * is compiled once and evaluated per row inside a filter that always returns true, so it marks
 * rows without removing any. When warn is set and the table has an error tracker, each matching
 * row also runs the condition registered with that tracker. The column list is bound as text
 * through ListUtils.
 */
package com.alneren.ops;

import com.alneren.ListUtils;
import com.alneren.TableColumn;
import com.alneren.TableErrorTracker;
import com.alneren.TableManager;
import com.alneren.TableStyles;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueException;
import com.alneren.compiler.ValueExpression;

import hudson.Extension;
import hudson.model.Descriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class OpStyleColumns extends Op {
  public static final String id = "style";

  public List<Object> columns;
  public String rule;
  public String bg;
  public String fg;
  public boolean warn;

  @DataBoundConstructor
  public OpStyleColumns(List<Object> columns, String rule, String bg, String fg, Boolean warn) {
    this.columns = columns;
    this.rule = rule;
    this.bg = bg;
    this.fg = fg;
    // A null warn counts as false.
    this.warn = Boolean.TRUE.equals(warn);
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
    table.onColumnsInitialized(() -> {
      TableStyles.Instance style = table.styles().createStyle(buildCss());
      // Unresolved references are dropped; with a null or empty list no column restriction is
      // applied.
      if (columns != null && !columns.isEmpty())
        style.withSelectiveColumns(columns.stream()
            .map(columnRef -> table.getColumn((columnRef.toString())))
            .filter(Objects::nonNull)
            .map(column -> column.index)
            .toArray(Integer[]::new));

      if (rule != null && !rule.isEmpty()) {
        Runnable matchTracker = trackRuleMatches(table, rule);
        ValueExpression filter = new ValueExpression(rule, table.getVariables(), null, table);
        // Marks every column the rule resolves to as referenced; names that resolve to null are
        // skipped.
        filter.resolveDependencies(table.getColumnNameMap());
        filter.getResolvedDependencies().forEach(col -> {
          if (col != null)
            col.referencedExternally = true;
        });

        // Switches the style to listed rows only; rows are added one at a time as the rule
        // matches.
        style.withSelectiveRows();
        // The filter is used as a per-row hook that records the current row number in the style on
        // a match.
        table.addFilter(() -> {
          try {
            if (ValueCoercion.asBoolean(filter.evaluate())) {
              style.addRow(table.getCurrentRowNumber());
              matchTracker.run();
            }
          } catch (ValueException e) {
            // a row whose rule cannot be evaluated is left unstyled
          }
          // Returns true for every row, so styling never drops rows, even when evaluation fails.
          return true;
        });
      }
    });
  }

  /**
   * Joins the declarations with ";" after stripping semicolons from each colour so a value cannot
   * add further declarations; bg "red" and fg "blue" give "background:red;color:blue", and neither
   * gives an empty string.
   */
  private String buildCss() {
    List<String> css = new ArrayList<>();
    if (bg != null && !bg.isEmpty())
      css.add("background:" + bg.replace(";", ""));
    if (fg != null && !fg.isEmpty())
      css.add("color:" + fg.replace(";", ""));
    return String.join(";", css);
  }

  /**
   * Falls back to a no-op when warn is off or the table has no error tracker, so the row hook can
   * always call run.
   */
  private Runnable trackRuleMatches(TableManager table, String rule) {
    if (warn) {
      TableErrorTracker errorTracker = table.getErrorTracker();
      if (errorTracker != null)
        return errorTracker.registerCondition(rule);
    }
    return () -> {};
  }

  @Extension
  public static class OpDescriptor extends Descriptor<Op> {
    @Override
    public String getDisplayName() {
      return "Set Style";
    }
  }
}
