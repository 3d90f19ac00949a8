/*
 * Enables per-cell notes keyed on one column and carries notes from the last successful build's
 * table into the new one. accept always puts an empty notes map into the table metadata. When
 * exactly one key column is set, it wraps that map in TableNotes and hands it to the table as
 * context data. Unless previewing, it reads the previous csv.metadata and csv artifacts and
 * indexes by key value the old rows that had notes. Each new output row with a matching key then
 * receives those notes, column by column where the column refs match.
 */
package com.alneren.ops;

import com.alneren.CsvUtils;
import com.alneren.ListUtils;
import com.alneren.TableColumn;
import com.alneren.TableManager;
import com.alneren.TableNotes;
import com.alneren.compiler.ValueCoercion;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class OpAllowNotes extends Op {

  private static final Logger LOGGER = Logger.getLogger(OpAllowNotes.class.getName());

  public static final String id = "notes";

  public List<Object> columns;

  @DataBoundConstructor
  public OpAllowNotes(List<Object> columns) {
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
    JSONObject metadata = table.metadata();
    // Added even when no key column is set, so the metadata always has a notes entry.
    metadata.put("notes", new HashMap<>());

    if (columns == null || columns.isEmpty()) return;
    // More than one key column fails the whole op, while none just leaves the empty notes map.
    if (columns.size() != 1) {
      throw new RuntimeException("Only one key column is supported");
    }

    TableNotes notes = new TableNotes(metadata.getJSONObject("notes"));
    buildNotesFromHistory(table, notes);

    table.setContextData(notes);
  }

  private void buildNotesFromHistory(TableManager newTable, TableNotes newNotes) {
    // Previews get no historic notes.
    if (newTable.isPreview()) return;

    // Any failure leaves the new table without carried-over notes. A missing artifact
    // (NoSuchFileException) is not logged; other failures are logged as warnings.
    try {
      TableNotes oldNotes = loadHistoricNotes(newTable);
      if (!oldNotes.isEmpty()) {
        NotesConverter notesConverter = createNotesConverter(newTable, oldNotes, newNotes);
        // Registered only after the whole old CSV has been read, so every old row is indexed
        // before the first new row arrives.
        newTable.onRowOutput(notesConverter::addNewRow);
      }
    } catch (Exception e) {
      if (!(e instanceof NoSuchFileException)) {
        LOGGER.log(Level.WARNING, "Unable to retrieve historic notes", e);
      }
    }
  }

  private TableNotes loadHistoricNotes(TableManager table) throws IOException {
    try (InputStream stream = table.getLastSuccessfulArtifact("csv.metadata")) {
      JSONObject metadata = JSONObject.fromObject(IOUtils.toString(stream, StandardCharsets.UTF_8));
      // getOrDefault gives null when the old metadata has no notes entry.
      return new TableNotes((JSONObject) metadata.getOrDefault("notes", null));
    }
  }

  @SuppressWarnings("unchecked")
  private NotesConverter createNotesConverter(
      TableManager table, TableNotes oldNotes, TableNotes newNotes) throws IOException {

    try (InputStream stream = table.getLastSuccessfulArtifact("csv")) {
      NotesConverter notesConverter =
          new NotesConverter(oldNotes, newNotes, table.formatters(), columns.get(0));
      // Reads the old table with a comma delimiter and feeds every row, header first, to
      // addOldRow.
      CsvUtils.readFromCsv(stream, notesConverter::addOldRow, null, ',', false);
      return notesConverter;
    }
  }

  // Carries notes from the previous table over to rows of the new table with the same key value
  private static class NotesConverter {

    private final TableNotes.Lookup oldNotes;
    private final TableNotes newNotes;
    private final List<Function<Object, Object>> formatters;
    private final Object keyColumnRef;
    /**
     * Old data row numbers that carry at least one note; only these rows are indexed by key.
     */
    private final Set<Integer> rowsWithNotes = new HashSet<>();
    /**
     * Maps an old key value to its old data row number; with duplicate keys the later row wins.
     */
    private final Map<Object, Integer> keyToRowMap = new HashMap<>();

    private Function<Object, Object> keyFormatter;
    private Integer oldKeyColumn;
    private Integer newKeyColumn;
    private Map<String, Integer> oldColumnRefs;
    private Map<String, Integer> newColumnRefs;
    private Integer[] columnMap;
    /**
     * Counts data rows from zero, first over the old table and then, after a reset, over the new
     * one.
     */
    private int rowNum;

    public NotesConverter(
        TableNotes oldNotes,
        TableNotes newNotes,
        List<Function<Object, Object>> formatters,
        Object keyColumnRef) {

      this.oldNotes = oldNotes.createLookup();
      this.newNotes = newNotes;
      this.formatters = formatters;
      this.keyColumnRef = keyColumnRef;
      for (TableNotes.Instance oldNote : oldNotes) {
        rowsWithNotes.add(oldNote.getRow());
      }
    }

    public void addOldRow(List<Object> oldRow) throws IOException {
      // The first row is the header
      if (oldKeyColumn == null) {
        oldColumnRefs = buildRefMap(oldRow);
        oldKeyColumn = oldColumnRefs.get(keyColumnRef);
        if (oldKeyColumn == null) {
          throw new RuntimeException("Key column not found in previous table");
        }
      } else {
        if (rowsWithNotes.contains(rowNum)) {
          Object keyValue = oldRow.get(oldKeyColumn);
          // The key value is kept as read from the CSV, which is why new keys are converted to
          // output strings before the lookup.
          keyToRowMap.put(keyValue, rowNum);
        }
        ++rowNum;
      }
    }

    public void addNewRow(List<Object> newRow) throws IOException {
      // The first row is the header
      if (columnMap == null) {
        columnMap = buildColumnMap(newRow);
        // Resets the counter left over from reading the old table.
        rowNum = 0;
        // The key column's formatter, so new key values are rendered as they would be output.
        keyFormatter = formatters.get(newKeyColumn);
      } else {
        String[] noteValues = addNotesForRow(rowNum, newRow);
        // noteValues is null when the key had no match in the old table.
        newNotes.setCurrentRowValues(noteValues);
        ++rowNum;
      }
    }

    private Integer[] buildColumnMap(List<Object> newRow) {
      newColumnRefs = buildRefMap(newRow);
      newKeyColumn = newColumnRefs.get(keyColumnRef);
      if (newKeyColumn == null) {
        throw new RuntimeException("Key column not found in current table");
      }

      // Example: if the old refs are id, name and note at 0, 1 and 2, and the new refs are name
      // and id, then columnMap is [1, 0]. A new column with no old counterpart maps to null.
      Integer[] columnMap = new Integer[newColumnRefs.size()];
      for (Map.Entry<String, Integer> newEntry : newColumnRefs.entrySet()) {
        columnMap[newEntry.getValue()] = oldColumnRefs.get(newEntry.getKey());
      }
      return columnMap;
    }

    private String[] addNotesForRow(int newRowNum, List<Object> newRow) {
      Object keyValue = newRow.get(newKeyColumn);
      keyValue = keyFormatter.apply(keyValue);

      // A formatted key with no noted old row gives null, so that row gets no notes.
      Integer oldRowNum = keyToRowMap.get(ValueCoercion.asOutputString(keyValue));
      if (oldRowNum == null) return null;

      String[] noteValues = new String[newColumnRefs.size()];
      // The lookup is prepared with the old data row number plus one.
      oldNotes.prepareRow(oldRowNum + 1);
      for (int newColNum = 0; newColNum < newColumnRefs.size(); ++newColNum) {
        Integer oldColNum = newColNum < columnMap.length ? columnMap[newColNum] : null;
        if (oldColNum != null) {
          String noteValue = oldNotes.valueForColumn(oldColNum).toString();
          // Empty notes are skipped, which leaves null in noteValues for that column.
          if (!noteValue.isEmpty()) {
            newNotes.addNote(newRowNum, newColNum, noteValue);
            noteValues[newColNum] = noteValue;
          }
        }
      }
      return noteValues;
    }

    private static Map<String, Integer> buildRefMap(List<Object> header) {
      Map<String, Integer> refMap = new HashMap<>();
      // One builder is used for the whole header; if two cells give the same ref, the later index
      // wins.
      TableColumn.RefBuilder refBuilder = new TableColumn.RefBuilder();
      for (int i = 0; i < header.size(); ++i) {
        String columnRef = refBuilder.createRef(header.get(i));
        refMap.put(columnRef, i);
      }
      return refMap;
    }
  }

  @Extension
  public static class OpDescriptor extends Descriptor<Op> {
    @Override
    public String getDisplayName() {
      return "Allow Notes";
    }
  }
}
