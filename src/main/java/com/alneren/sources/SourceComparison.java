/*
 * Builds a table that compares two other tables row by row and field by field, as a Jenkins
 * extension whose id is "compare". accept records the two tables as dependencies of the output
 * table, and read, which must come after it, resolves them and gives them to a TableComparer that
 * owns readers on both sides and closes them when done. The comparer pairs columns by header ref,
 * then either merges rows sorted by their keys or searches for the nearest matching rows in
 * unsorted input. It writes each pair, or each unpaired row as missing, through a header and row
 * builder chosen by the output format. Counts, labels and column positions gather in a Statistics
 * object handed to the output table as context data.
 */
package com.alneren.sources;

import com.alneren.ListUtils;
import com.alneren.TableCache;
import com.alneren.TableColumn;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.TableStyles;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueComparison;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class SourceComparison extends Source {

    public static final String id = "compare";

    public String left;

    public String right;

    /**
     * Refs of the columns that identify a row; when null or empty, rows are instead paired by a
     * majority of equal column values.
     */
    public List<Object> keys;

    /**
     * Maps a column ref to a tolerance such as "0.5" (absolute) or "5%MAX" (percent of a per-row
     * base); columns without an entry compare exactly.
     */
    public Map<String, String> tolerances;

    public String format;

    /**
     * Per-column cap on reported mismatches; null means no cap.
     */
    public Integer maxMismatches;

    public Boolean sorted;

    /**
     * Dependency slots returned by accept and used by read; transient, so they hold only for the
     * current run.
     */
    private transient int leftIndex;

    private transient int rightIndex;

    @DataBoundConstructor
    public SourceComparison(String left, String right, List<Object> keys, Map<String, String> tolerances,
                            String format, Integer maxMismatches, Boolean sorted) {
        this.left = left;
        this.right = right;
        this.keys = keys;
        this.tolerances = tolerances;
        this.format = format;
        this.maxMismatches = maxMismatches;
        // Only true is stored: false and null both become null, and isSorted reads null back as
        // false.
        this.sorted = Boolean.TRUE.equals(sorted) ? true : null;
    }

    @DataBoundSetter
    public void setKeysAsString(String keysAsString) {
        this.keys = ListUtils.stringToList(keysAsString, false);
    }

    public String getKeysAsString() {
        return ListUtils.stringFromList(keys);
    }

    public boolean isSorted() {
        return sorted == null ? false : sorted;
    }

    @DataBoundSetter
    public void setTolerancesAsString(String tolerancesAsString) {
        this.tolerances = ListUtils.stringToKeyValueMap(tolerancesAsString);
    }

    public String getTolerancesAsString() {
        return ListUtils.stringFromKeyValueMap(tolerances);
    }

    /**
     * Registers both source tables as dependencies so they are resolved before read runs, keeping
     * the returned slots for read.
     */
    @Override
    public void accept(TableManager table) {
        TableDependencyManager dependencies = table.getDependencies();
        leftIndex = dependencies.add(left);
        rightIndex = dependencies.add(right);
    }

    @Override
    public void read(TableManager table) throws Exception {
        TableDependencyManager dependencies = table.getDependencies();
        TableManager leftTable = dependencies.getResolved(leftIndex, left);
        TableManager rightTable = dependencies.getResolved(rightIndex, right);

        // The comparer opens readers in its constructor, so closing it in finally releases them
        // even when the comparison throws.
        TableComparer tableComparer = new TableComparer(
                table, leftTable, rightTable, keys, tolerances, format, maxMismatches, isSorted());
        try {
            tableComparer.performComparison();
        } finally {
            tableComparer.close();
        }
    }

    /**
     * Shared results of one comparison, filled while the header and rows are written; the output
     * table receives this same object before the header exists.
     */
    public static class Statistics {

        public int matchCount = 0;
        public int mismatchCount = 0;
        /**
         * One counter per compared column, indexed by the column's id.
         */
        public int[] mismatchCounts;
        public int leftMissingCount = 0;
        public int rightMissingCount = 0;
        public String matchResult;
        public String mismatchResult;
        public String mismatchStyle;
        public String leftMissingResult;
        public String rightMissingResult;
        /**
         * Output column indexes set by the header builders; keysPosition stays -1 when there are
         * no key columns.
         */
        public int resultPosition;
        public int keysPosition;
        public int afterKeysPosition;
        public String[] comparedColumnNames;
        public String format;
    }

    private static class TableComparer implements Closeable {

        /**
         * Labels written in the RESULT column; MISSING is followed by the name of the table that
         * lacks the row.
         */
        private static final String MATCH = "Match";
        private static final String MISMATCH = "Mismatch";
        private static final String IGNORED = "Mismatch Ignored";
        private static final String MISSING = "Missing in ";
        private static final String UNMATCHED = "Unmatched Column";

        private static final String RESULT_HEADER = "RESULT";
        private static final String COLUMN_HEADER = "COLUMN";
        private static final String MATCH_HEADER = "MATCH";

        private static final String MISMATCH_STYLE = "background:#FFE699";
        private static final String UNMATCHED_STYLE = "background:#F0F0F0";

        private final TableManager outputTable;

        private final RowProvider leftRows;
        private final RowProvider rightRows;

        private final boolean keyComparison;
        private final List<ColumnPair> keyColumns;
        private final List<ColumnPair> comparedColumns;
        private final List<ColumnPair> unpairedColumns;

        /**
         * Per-row outcome of each compared column by id: TRUE matched, FALSE reported mismatch,
         * null mismatch beyond the cap or not yet filled.
         */
        private final Boolean[] columnMatches;

        private final Statistics stats = new Statistics();

        /**
         * Integer.MAX_VALUE when no cap is given, so the cap is never reached in practice.
         */
        private final int maxMismatches;
        private final boolean sorted;

        private final TableStyles tableStyles;
        private final List<TableStyles.Instance> mismatchedStyles;
        private final TableStyles.Instance unmatchedStyle;

        private final String leftTableName;
        private final String rightTableName;

        private final String leftMissing;
        private final String rightMissing;

        private final HeaderBuilder outputHeader;
        private final RowBuilder outputRow;

        public TableComparer(TableManager outputTable, TableManager leftTable, TableManager rightTable,
                             List<Object> keys, Map<String, String> tolerances, String format, Integer maxMismatches,
                             boolean sorted) throws IOException {
            // Readers are opened first; if a later step throws IOException, close releases
            // whichever were opened, since fields not yet set are null.
            try {
                this.outputTable = outputTable;

                leftRows = new RowProvider(leftTable);
                rightRows = new RowProvider(rightTable);

                // With keys, rows pair only on equal key values; without keys, every paired column
                // serves both to find partners and to be compared.
                keyComparison = keys != null && !keys.isEmpty();
                this.maxMismatches = maxMismatches != null ? maxMismatches : Integer.MAX_VALUE;
                this.sorted = sorted;

                // Progress is the share of rows consumed across both sides; for example 30 and 20
                // rows used of 100 each gives 50 * 100 / 200 = 25.
                outputTable.setProgress(() -> {
                    int used = leftRows.rowsUsed + rightRows.rowsUsed;
                    int total = leftRows.rowCount + rightRows.rowCount;
                    return used * 100 / total;
                }, "%");

                // The first row of each side is taken as its header, so every later read starts at
                // data rows.
                List<ColumnPair> allColumns = ColumnPair.generateColumnPairs(
                        leftRows.take(), rightRows.take(), tolerances);
                List<ColumnPair> pairedColumns = allColumns.stream()
                        .filter(c -> c.isPaired()).collect(Collectors.toList());
                unpairedColumns = allColumns.stream()
                        .filter(c -> !c.isPaired()).collect(Collectors.toList());

                // Key columns follow the order of the keys list; keys naming no paired column are
                // dropped.
                if (keyComparison) {
                    Map<String, ColumnPair> columnMap = pairedColumns.stream()
                            .collect(Collectors.toMap(c -> c.ref, c -> c));
                    keyColumns = keys.stream()
                            .map(columnMap::get).filter(Objects::nonNull).collect(Collectors.toList());

                    // Key columns are left out of the compared set, so their values appear once in
                    // the key cells rather than as left and right pairs.
                    comparedColumns = pairedColumns.stream()
                            .filter(c -> !keys.contains(c.ref)).collect(Collectors.toList());
                } else {
                    // Both lists are the same list here, so the ids set below also apply to the
                    // key columns.
                    keyColumns = pairedColumns;
                    comparedColumns = pairedColumns;
                }
                this.leftTableName = leftTable.sheetName;
                this.rightTableName = rightTable.sheetName;
                this.leftMissing = MISSING + this.leftTableName;
                this.rightMissing = MISSING + this.rightTableName;

                // Ids index columnMatches and mismatchCounts and act as style references, so they
                // must run 0..n-1 over compared columns.
                for (int id = 0; id < comparedColumns.size(); id++) {
                    comparedColumns.get(id).setId(id);
                }
                columnMatches = new Boolean[comparedColumns.size()];
                stats.mismatchCounts = new int[comparedColumns.size()];

                // A null or empty format means record-pairs; any unknown value throws
                // IllegalArgumentException.
                if (format == null || format.isEmpty() || format.equalsIgnoreCase("record-pairs")) {
                    outputHeader = this::outputPairedRecordHeader;
                    outputRow = this::outputPairedRecordRow;
                    stats.format = "record-pairs";
                } else if (format.equalsIgnoreCase("field-pairs")) {
                    outputHeader = this::outputPairedFieldHeader;
                    outputRow = this::outputPairedFieldRow;
                    stats.format = "field-pairs";
                } else {
                    throw new IllegalArgumentException("Unsupported format: " + format);
                }

                this.tableStyles = outputTable.styles();
                this.mismatchedStyles = new ArrayList<>();
                this.unmatchedStyle = tableStyles.createStyle(UNMATCHED_STYLE);
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        @Override
        public void close() throws IOException {
            // The nested finally closes the right reader even when closing the left one throws.
            try {
                if (leftRows != null) {
                    leftRows.close();
                }
            } finally {
                if (rightRows != null) {
                    rightRows.close();
                }
            }
        }

        /**
         * Fills the fixed labels into the statistics, writes the header, then pairs and writes all
         * rows from both sides.
         */
        public void performComparison() throws IOException, InterruptedException {
            stats.matchResult = MATCH;
            stats.mismatchResult = MISMATCH;
            stats.mismatchStyle = MISMATCH_STYLE;
            stats.leftMissingResult = leftMissing;
            stats.rightMissingResult = rightMissing;
            stats.comparedColumnNames = comparedColumns.stream().map(ColumnPair::getName).toArray(String[]::new);

            outputTable.setContextData(stats);
            outputHeader.run();

            // The merge needs at least one key column for its comparator; without keys, all paired
            // columns act as sort keys, and with none at all the search path runs.
            if (sorted && !keyColumns.isEmpty()) {
                performSortedComparison();
            } else {
                unsortedComparison();
            }
        }

        /**
         * Walks both sides in step like a merge join, assuming both are sorted ascending by the
         * key columns; rows whose keys are absent from the other side are written as missing.
         */
        private void performSortedComparison() throws IOException, InterruptedException {
            // Holds the current row of one side together with precomputed comparisons of its key
            // values, so each key is wrapped once per row rather than on every compare.
            class RowWrapper {

                private final List<ColumnPair> keyColumns;
                private final ValueComparison[] comparisons;
                private List<Object> row;

                public RowWrapper(List<ColumnPair> keyColumns) {
                    this.keyColumns = keyColumns;
                    this.comparisons = new ValueComparison[keyColumns.size()];
                }

                public boolean isEmpty() {
                    return row == null;
                }

                /**
                 * A null row marks the end of that side; the key comparisons are then left as they
                 * were and are not used.
                 */
                public void initFromLeft(List<Object> row) {
                    this.row = row;
                    if (!isEmpty()) {
                        for (int i = 0; i < keyColumns.size(); i++) {
                            Object value = keyColumns.get(i).getLeftRowValue(row);
                            comparisons[i] = ValueComparison.create(value, 999, true);
                        }
                    }
                }

                public void initFromRight(List<Object> row) {
                    this.row = row;
                    if (!isEmpty()) {
                        for (int i = 0; i < keyColumns.size(); i++) {
                            Object value = keyColumns.get(i).getRightRowValue(row);
                            comparisons[i] = ValueComparison.create(value, 999, true);
                        }
                    }
                }
            }

            // One comparator per key index, chained with thenComparing so later keys only decide
            // ties in earlier ones.
            IntFunction<Comparator<RowWrapper>> createComparator = i ->
                    (a, b) -> a.comparisons[i].compareTo(b.comparisons[i]);

            Comparator<RowWrapper> keyComparator = IntStream.range(0, keyColumns.size())
                    .mapToObj(createComparator)
                    .reduce(Comparator::thenComparing)
                    .orElse(null);

            RowWrapper leftRow = new RowWrapper(keyColumns);
            RowWrapper rightRow = new RowWrapper(keyColumns);
            // Each step marks the position before peeking, so the unconsumed current row can be
            // re-read after the loop by reset.
            leftRow.initFromLeft(leftRows.markAndPeek());
            rightRow.initFromRight(rightRows.markAndPeek());

            // Stops as soon as either side is exhausted; the rest is written as missing below.
            while (!leftRow.isEmpty() && !rightRow.isEmpty()) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                int result = keyComparator.compare(leftRow, rightRow);
                // The left key is smaller, so no right row can match it later in sorted input; for
                // example left keys 1, 1 and right keys 1, 2 pair the first 1s and then report the
                // second left 1 as missing in right.
                if (result < 0) {
                    outputRow.apply(rightMissing, leftRow.row, Collections.emptyList(), null);
                    stats.rightMissingCount++;
                    // Peeked rows are not counted by peek, so consumption is recorded here to keep
                    // remaining() accurate.
                    leftRows.incrementRowsUsed();
                    leftRow.initFromLeft(leftRows.markAndPeek());
                } else if (result > 0) {
                    outputRow.apply(leftMissing, Collections.emptyList(), rightRow.row, null);
                    stats.leftMissingCount++;
                    rightRows.incrementRowsUsed();
                    rightRow.initFromRight(rightRows.markAndPeek());
                } else {
                    String rowResult = compareRowValues(leftRow.row, rightRow.row, comparedColumns, columnMatches);
                    outputRow.apply(rowResult, leftRow.row, rightRow.row, columnMatches);
                    leftRows.incrementRowsUsed();
                    rightRows.incrementRowsUsed();
                    leftRow.initFromLeft(leftRows.markAndPeek());
                    rightRow.initFromRight(rightRows.markAndPeek());
                }
            }

            // Rewind to the last mark so the unconsumed peeked row is read again by
            // outputMissingRows.
            leftRows.reset();
            rightRows.reset();

            outputMissingRows(leftRows.remaining(), rightRows.remaining());
        }

        /**
         * Finds for each step the nearest pair of rows that match, searching a window that grows
         * by one row on both sides until a match is found, then writes the skipped rows as missing
         * and the pair as compared.
         */
        private void unsortedComparison() throws IOException, InterruptedException {
            rows:
            while (leftRows.remaining() > 0 || rightRows.remaining() > 0) {
                // The marks fix the start of the window, which holds the oldest unconsumed row on
                // each side.
                long leftPosition = leftRows.mark();
                long rightPosition = rightRows.mark();

                for (int i = 0; ; i++) {
                    // Past the end of both sides no match exists, so all remaining rows are
                    // written as missing and the search ends.
                    if (i >= leftRows.remaining() && i >= rightRows.remaining()) {
                        leftRows.reset();
                        rightRows.reset();
                        outputMissingRows(leftRows.remaining(), rightRows.remaining());
                        return;
                    }

                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // Resume where row i-1 was read, since the lookahead below moves the readers
                    // back to the mark.
                    if (i > 0) {
                        leftRows.position(leftPosition);
                        rightRows.position(rightPosition);
                    }
                    List<Object> left = leftRows.peek();
                    List<Object> right = rightRows.peek();
                    // Save the position after row i so the next step can read row i+1 without
                    // re-reading from the mark.
                    leftPosition = leftRows.position();
                    rightPosition = rightRows.position();

                    // The window grows diagonally, so a match with the smallest max(i, j) wins;
                    // for example left A, B, C against right B, C tries A/B, then left B against
                    // right B at j=0, writing A as missing and pairing the Bs.
                    if (i > 0) {
                        leftRows.reset();
                        rightRows.reset();

                        // Look for a match between row i on one side and any earlier row on the other
                        for (int j = 0; j < i; j++) {
                            // Both readers step together from the mark, so row j on each side is
                            // read in the same pass.
                            List<Object> lookaheadLeft = leftRows.peek();
                            List<Object> lookaheadRight = rightRows.peek();
                            if (outputMatchedRow(i, left, j, lookaheadRight) ||
                                    outputMatchedRow(j, lookaheadLeft, i, right)) {
                                continue rows;
                            }
                        }
                    }

                    // Rows at the same offset i are tried after all mixed pairs; a match consumes
                    // rows, and break starts the next window.
                    if (outputMatchedRow(i, left, i, right)) {
                        break;
                    }
                }
            }
        }

        /**
         * Tests whether the two rows belong together; on success it writes the rows skipped before
         * them as missing, then writes the pair, consuming both.
         */
        private boolean outputMatchedRow(int leftOffset, List<Object> leftRow, int rightOffset, List<Object> rightRow)
                throws IOException {
            if (leftRow == null || rightRow == null) {
                return false;
            }

            // With keys, all key columns must be equal; without keys, a majority of paired columns
            // must agree.
            if (keyComparison) {
                if (!compareRowValues(leftRow, rightRow, keyColumns)) {
                    return false;
                }
            } else {
                if (!compareRowValuesApproximately(leftRow, rightRow, keyColumns)) {
                    return false;
                }
            }

            // Rewinding to the window start lets take() consume the skipped rows first and then
            // re-read the matched rows.
            leftRows.reset();
            rightRows.reset();

            // The offsets equal the number of rows before the matched ones on each side.
            outputMissingRows(leftOffset, rightOffset);

            String rowResult = compareRowValues(leftRow, rightRow, comparedColumns, columnMatches);
            // The values come from the peeked rows, and the written rows come from take(), which
            // reads the same rows again and counts them as used.
            outputRow.apply(rowResult, leftRows.take(), rightRows.take(), columnMatches);
            return true;
        }

        /**
         * Without keys, skipped rows are first paired by position and compared; only the surplus
         * on one side is missing. For example leftCount 3, rightCount 1 gives one compared pair
         * and two left rows labelled missing in the right table.
         */
        private void outputMissingRows(int leftCount, int rightCount) throws IOException {
            if (!keyComparison) {
                int mismatches = Math.min(leftCount, rightCount);
                leftCount -= mismatches;
                rightCount -= mismatches;
                for (int i = 0; i < mismatches; i++) {
                    List<Object> leftRow = leftRows.take();
                    List<Object> rightRow = rightRows.take();
                    String rowResult = compareRowValues(leftRow, rightRow, comparedColumns, columnMatches);
                    outputRow.apply(rowResult, leftRow, rightRow, columnMatches);
                }
            }
            // A left row with no partner is missing from the right table, so it counts toward
            // rightMissingCount.
            for (int i = 0; i < leftCount; i++) {
                outputRow.apply(rightMissing, leftRows.take(), Collections.emptyList(), null);
            }
            stats.rightMissingCount += leftCount;
            for (int i = 0; i < rightCount; i++) {
                outputRow.apply(leftMissing, Collections.emptyList(), rightRows.take(), null);
            }
            stats.leftMissingCount += rightCount;
        }

        /**
         * Picks header suffixes from the first position where the upper-cased table names differ,
         * e.g. "Prod" and "Prep" give 'O' and 'E'; when one name is a prefix of the other, or they
         * are equal, '1' and '2' are used.
         */
        private char[] calculateColumnSuffixes() {
            for (int i = 0; i < leftTableName.length() && i < rightTableName.length(); i++) {
                char leftChar = Character.toUpperCase(leftTableName.charAt(i));
                char rightChar = Character.toUpperCase(rightTableName.charAt(i));
                if (leftChar != rightChar) {
                    return new char[]{leftChar, rightChar};
                }
            }
            return new char[]{'1', '2'};
        }

        /**
         * Writes RESULT, the key names, two columns per compared column and one per unpaired
         * column, and sets up the styles that later rows fill in.
         */
        private void outputPairedRecordHeader() throws IOException {
            List<Object> row = new ArrayList<>();
            stats.resultPosition = row.size();
            row.add(RESULT_HEADER);
            addKeyNamesToRow(row);

            char[] suffixes = calculateColumnSuffixes();

            // One mismatch style per compared column, covering its two output cells and referring
            // to the column id so each row can look up its match.
            for (ColumnPair column : comparedColumns) {
                mismatchedStyles.add(tableStyles.createStyle(MISMATCH_STYLE)
                        .withSelectiveColumns(row.size(), row.size() + 1)
                        .withSelectiveRows()
                        .withReference(column.getId()));
                String columnName = column.getName();
                row.add(String.format("%s (%c)", columnName, suffixes[0]));
                row.add(String.format("%s (%c)", columnName, suffixes[1]));
            }

            // Unpaired columns sit last, so their output columns form one contiguous range for the
            // unmatched style.
            int unmatchedStart = row.size();
            int unmatchedEnd = unmatchedStart + unpairedColumns.size();
            unmatchedStyle.withSelectiveColumns(IntStream.range(unmatchedStart, unmatchedEnd).boxed()
                    .toArray(Integer[]::new));

            for (ColumnPair column : unpairedColumns) {
                String columnName = column.getName();
                int side = column.isLeftOnly() ? 0 : 1;
                row.add(String.format("%s (%c)", columnName, suffixes[side]));
            }

            // Preview tables get the source ref of each output column, in header order.
            if (outputTable.isPreview()) {
                outputTable.metadata().put("refs", createMetadataRefs());
            }
            outputTable.addRow(row);
        }

        /**
         * Writes one output row per row pair; for missing rows the empty side yields null cells
         * because getters return null past the end of a row.
         */
        private void outputPairedRecordRow(String result, List<Object> leftRow, List<Object> rightRow, Boolean[] matches)
                throws IOException {
            List<Object> row = new ArrayList<>();

            row.add(result);
            addKeyColumnsToRow(row, leftRow, rightRow);
            for (ColumnPair column : comparedColumns) {
                addComparedColumnToRow(row, leftRow, rightRow, column);
            }
            for (ColumnPair column : unpairedColumns) {
                if (column.isLeftOnly()) {
                    row.add(column.getLeftRowValue(leftRow));
                } else {
                    row.add(column.getRightRowValue(rightRow));
                }
            }

            // The row number is computed before addRow, since styles must point at the row about
            // to be added.
            int nextRowNumber = outputTable.getCurrentRowNumber() + 1;
            calculateMismatchStylesForRow(matches, null, nextRowNumber);

            outputTable.addRow(row);
        }

        /**
         * Writes the field-pairs header, where each output row holds a single column's left and
         * right values.
         */
        private void outputPairedFieldHeader() throws IOException {
            List<Object> row = new ArrayList<>();
            stats.resultPosition = row.size();
            row.add(RESULT_HEADER);
            addKeyNamesToRow(row);

            row.add(COLUMN_HEADER);
            // A single mismatch style covers both value cells; each row passes its column, so no
            // per-column reference is needed.
            mismatchedStyles.add(tableStyles.createStyle(MISMATCH_STYLE)
                    .withSelectiveColumns(row.size(), row.size() + 1)
                    .withSelectiveRows());
            unmatchedStyle.withSelectiveRows();
            row.add(leftTableName);
            row.add(rightTableName);
            row.add(MATCH_HEADER);

            outputTable.addRow(row);
        }

        /**
         * Writes one output row per compared column, then one per unpaired column labelled as
         * unmatched, repeating the result and key cells on each.
         */
        private void outputPairedFieldRow(
                String result, List<Object> leftRow, List<Object> rightRow, Boolean[] matches)
                throws IOException {
            for (ColumnPair column : comparedColumns) {
                List<Object> row = new ArrayList<>();

                row.add(result);
                addKeyColumnsToRow(row, leftRow, rightRow);
                row.add(column.getName());
                addComparedColumnToRow(row, leftRow, rightRow, column);
                // Missing rows have no matches array, so their MATCH cell is null.
                row.add(matches != null ? matches[column.getId()] : null);

                int nextRowNumber = outputTable.getCurrentRowNumber() + 1;
                calculateMismatchStylesForRow(matches, column, nextRowNumber);

                outputTable.addRow(row);
            }
            for (ColumnPair column : unpairedColumns) {
                List<Object> row = new ArrayList<>();

                row.add(UNMATCHED);
                addKeyColumnsToRow(row, leftRow, rightRow);
                row.add(column.getName());
                // For an unpaired column, the getter of the absent side sees index
                // Integer.MAX_VALUE and yields null.
                addComparedColumnToRow(row, leftRow, rightRow, column);
                row.add(null);

                int nextRowNumber = outputTable.getCurrentRowNumber() + 1;
                unmatchedStyle.addRow(nextRowNumber);

                outputTable.addRow(row);
            }
        }

        /**
         * Records where keys begin and end in the output row, so readers of the statistics can
         * locate columns.
         */
        private void addKeyNamesToRow(List<Object> outputRow) {
            stats.keysPosition = -1;
            if (keyComparison) {
                stats.keysPosition = outputRow.size();
                for (ColumnPair column : keyColumns) {
                    outputRow.add(column.getName());
                }
            }
            stats.afterKeysPosition = outputRow.size();
        }

        private void addKeyColumnsToRow(List<Object> outputRow, List<Object> leftRow, List<Object> rightRow) {
            if (keyComparison) {
                // A row missing on the left arrives as an empty list, so its keys are taken from
                // the right row instead.
                if (!leftRow.isEmpty()) {
                    for (ColumnPair column : keyColumns) {
                        outputRow.add(column.getLeftRowValue(leftRow));
                    }
                } else {
                    for (ColumnPair column : keyColumns) {
                        outputRow.add(column.getRightRowValue(rightRow));
                    }
                }
            }
        }

        private void addComparedColumnToRow(List<Object> outputRow, List<Object> leftRow, List<Object> rightRow,
                                            ColumnPair column) {
            outputRow.add(column.getLeftRowValue(leftRow));
            outputRow.add(column.getRightRowValue(rightRow));
        }

        /**
         * Adds rowNumber to each mismatch style whose column reported FALSE; mismatches beyond the
         * cap (null) and missing rows (no matches array) stay unstyled.
         */
        private void calculateMismatchStylesForRow(Boolean[] matches, ColumnPair column, int rowNumber) {
            for (TableStyles.Instance style : mismatchedStyles) {
                int columnId = column != null ? column.getId() : style.getReference();
                if (matches != null && Boolean.FALSE.equals(matches[columnId])) {
                    style.addRow(rowNumber);
                }
            }
        }

        /**
         * Compares all given columns and returns the row label, also updating per-column matches,
         * mismatch counters and the row counters.
         */
        private String compareRowValues(List<Object> leftRow, List<Object> rightRow, List<ColumnPair> columns,
                                        Boolean[] matches) {
            Boolean mismatched = false;
            // Columns are reset to TRUE on each call because the array is reused for every row.
            Arrays.fill(matches, Boolean.TRUE);
            for (ColumnPair column : columns) {
                int columnId = column.getId();
                Boolean match = column.compareRowValues(leftRow, rightRow);
                if (!match) {
                    // The counter is tested before it is incremented; with a cap of 2 a column's
                    // first two mismatches are reported and the third becomes null.
                    if (stats.mismatchCounts[columnId]++ < maxMismatches) {
                        mismatched = true;
                    } else {
                        match = null;
                        // A row whose only mismatches are beyond the cap becomes null (ignored),
                        // while any reported mismatch keeps it true even if found after an ignored
                        // one.
                        if (mismatched != null && !mismatched) {
                            mismatched = null;
                        }
                    }
                }
                matches[columnId] = match;
            }
            // Ignored rows count as mismatched; only rows with every column matching add to
            // matchCount.
            if (Boolean.FALSE.equals(mismatched)) {
                stats.matchCount++;
            } else {
                stats.mismatchCount++;
            }
            return mismatched == null ? IGNORED : mismatched ? MISMATCH : MATCH;
        }

        /**
         * Returns true only when every given column matches, stopping at the first difference.
         */
        private boolean compareRowValues(List<Object> leftRow, List<Object> rightRow, List<ColumnPair> columns) {
            for (ColumnPair column : columns) {
                if (!column.compareRowValues(leftRow, rightRow)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Accepts the rows when at least half the columns match, stopping once the outcome is
         * settled.
         */
        private boolean compareRowValuesApproximately(List<Object> leftRow, List<Object> rightRow,
                                                      List<ColumnPair> columns) {
            // For 4 columns 2 matches suffice while 3 mismatches reject; for 5 it is 3 each; with
            // no columns the loop never runs and the result is false.
            int matchesNeeded = (columns.size() + 1) / 2;
            int mismatchesNeeded = columns.size() - matchesNeeded + 1;
            for (ColumnPair column : columns) {
                if (column.compareRowValues(leftRow, rightRow)) {
                    if (--matchesNeeded <= 0) {
                        return true;
                    }
                } else {
                    if (--mismatchesNeeded <= 0) {
                        return false;
                    }
                }
            }
            return false;
        }

        /**
         * Lists refs in output column order: an empty ref for RESULT, one per key, and one per
         * side for each compared column.
         */
        private List<String> createMetadataRefs() {
            if (!outputTable.isPreview()) {
                return null;
            }
            List<String> refs = new ArrayList<>();

            refs.add("");
            if (keyComparison) {
                for (ColumnPair column : keyColumns) {
                    refs.add(column.ref);
                }
            }
            for (ColumnPair column : comparedColumns) {
                refs.add(column.ref);
                refs.add(column.ref);
            }
            return refs;
        }

        /**
         * Links a column of the left table with the column of the same ref in the right table,
         * holding the value comparator chosen by its tolerance.
         */
        private static class ColumnPair {

            private final String name;

            private final String ref;

            private final BiFunction<Object, Object, Boolean> comparator;

            /**
             * Integer.MAX_VALUE marks a side where the column is absent; the row getters then
             * return null.
             */
            private int leftIndex = Integer.MAX_VALUE;

            private int rightIndex = Integer.MAX_VALUE;

            private int id = Integer.MAX_VALUE;

            /**
             * Builds pairs from the two header rows: left columns in left order, then right-only
             * columns appended; a right column joins the left pair with the same ref.
             */
            public static List<ColumnPair> generateColumnPairs(
                    List<Object> leftRow, List<Object> rightRow, Map<String, String> tolerances) {
                List<ColumnPair> pairs = new ArrayList<>();
                Map<String, ColumnPair> refMap = new HashMap<>();

                // Each side gets a fresh RefBuilder, so refs are built independently per header.
                TableColumn.RefBuilder refBuilder = new TableColumn.RefBuilder();
                for (int i = 0; i < leftRow.size(); i++) {
                    String name = ValueCoercion.asString(leftRow.get(i));
                    String ref = refBuilder.createRef(leftRow.get(i));
                    ColumnPair pair = new ColumnPair(name, ref, tolerances);
                    pairs.add(pair);
                    pair.leftIndex = i;
                    refMap.put(ref, pair);
                }

                refBuilder = new TableColumn.RefBuilder();
                for (int i = 0; i < rightRow.size(); i++) {
                    String name = ValueCoercion.asString(rightRow.get(i));
                    String ref = refBuilder.createRef(name);
                    ColumnPair pair = refMap.get(ref);
                    if (pair == null) {
                        pair = new ColumnPair(name, ref, tolerances);
                        pairs.add(pair);
                    }
                    pair.rightIndex = i;
                }

                return pairs;
            }

            private ColumnPair(String name, String ref, Map<String, String> tolerances) {
                this.name = name;
                this.ref = ref;
                this.comparator = createComparator(ref, tolerances);
            }

            /**
             * Paired means the column exists on both sides; only such columns take part in
             * matching.
             */
            public boolean isPaired() {
                return leftIndex < Integer.MAX_VALUE && rightIndex < Integer.MAX_VALUE;
            }

            public boolean isLeftOnly() {
                return rightIndex == Integer.MAX_VALUE;
            }

            public String getName() {
                return name;
            }

            public void setId(int id) {
                this.id = id;
            }

            public int getId() {
                return id;
            }

            /**
             * An index past the row's end, including the absent-side sentinel, yields null.
             */
            private Object getLeftRowValue(List<Object> leftRow) {
                return leftIndex < leftRow.size() ? leftRow.get(leftIndex) : null;
            }

            private Object getRightRowValue(List<Object> rightRow) {
                return rightIndex < rightRow.size() ? rightRow.get(rightIndex) : null;
            }

            /**
             * Two null values match; a null left against a non-null right does not, and the
             * remaining cases are decided by the comparator.
             */
            public boolean compareRowValues(List<Object> leftRow, List<Object> rightRow) {
                Object leftValue = getLeftRowValue(leftRow);
                Object rightValue = getRightRowValue(rightRow);
                if (leftValue == null) {
                    return rightValue == null;
                }
                return comparator.apply(leftValue, rightValue);
            }

            /**
             * Parses a tolerance of the form "value" or "value%TYPE"; a non-numeric value makes
             * Double.parseDouble throw, and an unrecognised type falls back to exact comparison.
             */
            private static BiFunction<Object, Object, Boolean> createComparator(String ref, Map<String, String> tolerances) {
                if (tolerances != null) {
                    String tolerance = tolerances.get(ref);
                    if (tolerance != null && !tolerance.isEmpty()) {
                        String[] parts = tolerance.split("%", 2);
                        Double toleranceValue = Double.parseDouble(parts[0]);
                        String toleranceType = parts.length == 2 ? parts[1] : null;

                        if (toleranceType == null) {
                            return createComparator(toleranceValue);
                        }
                        // For "5%L" the allowed difference is 5 percent of the absolute left
                        // value; R, MIN and MAX use the right value, the smaller or the larger
                        // one.
                        if (toleranceType.equals("L")) {
                            double scale = toleranceValue / 100;
                            return createComparator((left, right) -> scale * left);
                        }
                        if (toleranceType.equals("R")) {
                            double scale = toleranceValue / 100;
                            return createComparator((left, right) -> scale * right);
                        }
                        if (toleranceType.equals("MIN")) {
                            double scale = toleranceValue / 100;
                            return createComparator((left, right) -> scale * Math.min(left, right));
                        }
                        if (toleranceType.equals("MAX")) {
                            double scale = toleranceValue / 100;
                            return createComparator((left, right) -> scale * Math.max(left, right));
                        }
                        if (toleranceType.equals("AVG")) {
                            // AVG halves the sum: "10%AVG" with 90 and 110 allows 10/200 * 200 =
                            // 10, so the difference of 20 is a mismatch.
                            double scale = toleranceValue / 200;
                            return createComparator((left, right) -> scale * (left + right));
                        }
                    }
                }
                // Numbers compare by double value, so an Integer 3 equals a Double 3.0; other
                // values use equals.
                return (left, right) -> {
                    if (left instanceof Number && right instanceof Number) {
                        double l = ((Number) left).doubleValue();
                        double r = ((Number) right).doubleValue();
                        return l == r;
                    }
                    return Objects.equals(left, right);
                };
            }

            /**
             * Fixed absolute tolerance: "0.5" accepts 1.2 against 1.6; non-numeric pairs return
             * false.
             */
            private static BiFunction<Object, Object, Boolean> createComparator(double target) {
                return (left, right) -> {
                    if (left instanceof Number && right instanceof Number) {
                        double l = ((Number) left).doubleValue();
                        double r = ((Number) right).doubleValue();
                        return Math.abs(l - r) <= target;
                    }
                    return false;
                };
            }

            /**
             * The allowed difference comes from the absolute values of both sides; for "10%MAX"
             * with 90 and 100 it is 10, so the pair matches.
             */
            private static BiFunction<Object, Object, Boolean> createComparator(BiFunction<Double, Double, Double> targetSupplier) {
                return (left, right) -> {
                    if (left instanceof Number && right instanceof Number) {
                        double l = ((Number) left).doubleValue();
                        double r = ((Number) right).doubleValue();
                        return Math.abs(l - r) <= targetSupplier.apply(Math.abs(l), Math.abs(r));
                    }
                    return false;
                };
            }
        }

        /**
         * Lets the header method chosen by format be stored as a field while still throwing
         * IOException.
         */
        private interface HeaderBuilder {

            void run() throws IOException;
        }

        /**
         * Row writer chosen by format; matches is null for rows present on only one side.
         */
        private interface RowBuilder {

            void apply(String result, List<Object> leftRow, List<Object> rightRow, Boolean[] matches) throws IOException;
        }

        /**
         * Reads one table through a random access reader, counting consumed rows and keeping a
         * mark so peeked rows can be re-read.
         */
        private static class RowProvider {

            private TableCache.RandomAccessReader tableReader;
            private int rowCount;
            /**
             * Counts rows consumed, including the header row taken when columns are paired;
             * remaining() is rowCount minus this.
             */
            private int rowsUsed;
            private long mark;

            public RowProvider(TableManager table) throws IOException {
                table.verifyHasTableData();
                this.tableReader = table.getRandomAccessTableCache();
                this.rowCount = table.size();
                this.rowsUsed = 0;
            }

            /**
             * Clearing the reader makes a second close do nothing.
             */
            public void close() throws IOException {
                if (tableReader != null) {
                    tableReader.close();
                    tableReader = null;
                }
            }

            public int remaining() {
                return rowCount - rowsUsed;
            }

            public long position() {
                return tableReader.position();
            }

            public void position(long position) throws IOException {
                tableReader.position(position);
            }

            /**
             * Saves the current position for reset; only one mark is kept at a time.
             */
            public long mark() {
                mark = tableReader.position();
                return mark;
            }

            public void reset() throws IOException {
                tableReader.position(mark);
            }

            /**
             * Reads without counting the row as used; the caller must call incrementRowsUsed or
             * re-read it with take.
             */
            public List<Object> peek() throws IOException {
                return tableReader.readRow();
            }

            /**
             * Counts the read even at the end of the table, where an empty list is returned
             * instead of null.
             */
            public List<Object> take() throws IOException {
                List<Object> row = tableReader.readRow();
                rowsUsed++;
                return row != null ? row : Collections.emptyList();
            }

            public List<Object> markAndPeek() throws IOException {
                mark();
                return peek();
            }

            public void incrementRowsUsed() {
                rowsUsed++;
            }
        }
    }

    /**
     * Registers the comparison source with Jenkins under the display name "Comparison".
     */
    @Extension
    public static class SourceDescriptor extends Descriptor<Source> {

        @Override
        public String getDisplayName() {
            return "Comparison";
        }
    }
}
