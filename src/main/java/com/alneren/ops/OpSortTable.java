/*
 * Sorts table rows by one or more key columns through an external merge sort inserted ahead of the
 * table's post-processor. Each sort entry is a '+' or '-' direction followed by a column
 * reference. SortProcessor passes the first row it receives straight through and buffers the rest
 * with their key values captured. Every 750,000 cells it sorts the buffer and writes it to a
 * TableCache block. close merges the blocks through a priority queue ordered by each block's next
 * row, so data rows reach the downstream consumer only when close runs. close deletes the block
 * storage and closes the downstream consumer even when the merge fails.
 */
package com.alneren.ops;

import com.alneren.ListUtils;
import com.alneren.TableCache;
import com.alneren.TableColumn;
import com.alneren.TableConsumerEx;
import com.alneren.TableManager;
import com.alneren.compiler.ValueComparison;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.stream.IntStream;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class OpSortTable extends Op {
  public static final String id = "sort";

  public List<Object> columns;

  @DataBoundConstructor
  public OpSortTable(List<Object> columns) {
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
    table.onColumnsInitialized(() -> {
      List<TableColumn> keyColumns = new ArrayList<>();
      List<Boolean> reversedItems = new ArrayList<>();

      columns.forEach(col -> {
        String columnRef = col.toString();
        // The first character is the direction and the rest is the column reference; for example
        // "-age" looks up "age" with direction 1 (descending), and any first character other than
        // '+' or '-' gives -1 and the entry is skipped.
        TableColumn keyColumn = table.getColumn(columnRef.substring(1));
        int direction = "+-".indexOf(columnRef.charAt(0));
        if (keyColumn == null || direction < 0)
          return;

        keyColumn.referencedExternally = true;
        keyColumns.add(keyColumn);
        reversedItems.add(direction == 1);
      });

      if (!keyColumns.isEmpty()) {
        // The sorter wraps the current post-processor and forwards the sorted rows to it, so a
        // later sort op would wrap this one in turn.
        TableConsumerEx outputConsumer = table.getPostProcessor();
        table.setPostProcessor(new SortProcessor(keyColumns, reversedItems, outputConsumer));
      }
    });
  }

  private static class SortProcessor implements TableConsumerEx {
    /**
     * The threshold counts cells, not rows; with 10-column rows a block is written every 75,000
     * rows.
     */
    private static final int CELLS_PER_BLOCK = 750_000;

    private final PriorityQueue<SortedBlock> blockQueue = new PriorityQueue<>();
    private final ArrayList<SortRow> blockRows = new ArrayList<>();
    private final List<TableColumn> keyColumns;
    private final Comparator<SortRow> comparator;
    private final int[] nullOrders;
    private final TableConsumerEx outputConsumer;
    private boolean processedHeader;
    private int cellCount;

    public SortProcessor(List<TableColumn> keyColumns, List<Boolean> reversedItems, TableConsumerEx outputConsumer) {
      this.keyColumns = keyColumns;
      // Chains the per-key comparators in the order the keys were listed, so the first key decides
      // and later keys only break ties.
      this.comparator = IntStream.range(0, reversedItems.size())
          .mapToObj(i -> SortRow.comparator(i, reversedItems.get(i)))
          .reduce(Comparator::thenComparing)
          .orElse(null);
      // One value is chosen per key from its direction and passed to ValueComparison.create both
      // when rows are buffered and when they are read back, so keys compare the same way in memory
      // and from disk.
      this.nullOrders = reversedItems.stream().mapToInt(rev -> rev ? 0 : 999).toArray();
      this.outputConsumer = outputConsumer;
    }

    @Override
    public void accept(List<Object> row, int rowNumber) throws IOException {
      // The first row received is forwarded unsorted and never buffered.
      if (!processedHeader) {
        processedHeader = true;
        outputConsumer.accept(row, rowNumber);
        return;
      }

      // Captures each key column's current value now, alongside the row and its row number.
      blockRows.add(SortRow.create(row, rowNumber, keyColumns, nullOrders));

      // Once the accumulated cell count reaches the threshold, the buffer is sorted, spilled to a
      // block and the count reset.
      cellCount += row.size();
      if (cellCount >= CELLS_PER_BLOCK)
        createSortedBlock();
    }

    @Override
    public void close() throws IOException {
      try {
        // Remaining buffered rows become the final block; without this, rows after the last spill
        // would be lost.
        if (!blockRows.isEmpty())
          createSortedBlock();
        // Releases the buffer's spare capacity, which can be large after spilling.
        blockRows.trimToSize();

        // K-way merge: take the block with the smallest next row, emit that row, then put the
        // block back so the queue re-orders it by its new next row; an exhausted block is deleted
        // instead.
        for (SortedBlock nextBlock = blockQueue.poll(); nextBlock != null; nextBlock = blockQueue.poll()) {
          if (nextBlock.outputRow(outputConsumer))
            blockQueue.add(nextBlock);
          else
            nextBlock.delete();
        }
      } finally {
        // Runs on success or failure: blocks still queued after an exception are deleted, and the
        // downstream consumer is always closed.
        SortedBlock nextBlock;
        while ((nextBlock = blockQueue.poll()) != null)
          nextBlock.delete();
        outputConsumer.close();
      }
    }

    private void createSortedBlock() throws IOException {
      // The block copies the sorted rows to the cache in its constructor, so the buffer can be
      // cleared and reused right after.
      blockRows.sort(comparator);
      blockQueue.add(new SortedBlock(blockRows, comparator));
      blockRows.clear();
      cellCount = 0;
    }

    /**
     * A sorted run stored in a TableCache that exposes its current head row; blocks compare by
     * head rows, so the queue's head holds the globally smallest pending row.
     */
    private class SortedBlock implements Comparable<SortedBlock> {
      private final TableCache.Writer output;
      private final TableCache.Reader input;
      private SortRow nextRow;

      public SortedBlock(List<SortRow> rows, Comparator<SortRow> comparator) throws IOException {
        try {
          // The writer is kept in a field so delete can remove its storage later; the reader and
          // the first row are set up before the writer is closed.
          try (TableCache.Writer output = new TableCache.Writer()) {
            this.output = output;
            for (SortRow row : rows)
              row.write(output);
            input = TableCache.Reader.create(output, rows.size());
            nextRow = SortRow.read(input, nullOrders);
          }
        } catch (IOException | RuntimeException e) {
          // Storage already written for a block that failed to build is deleted before the
          // exception propagates.
          delete();
          throw e;
        }
      }

      @Override
      public int compareTo(SortedBlock o) {
        return comparator.compare(nextRow, o.nextRow);
      }

      @Override
      public boolean equals(Object o) {
        return o instanceof SortedBlock && compareTo((SortedBlock) o) == 0;
      }

      @Override
      public int hashCode() {
        // Blocks are only ordered, through compareTo; hashing one throws.
        throw new UnsupportedOperationException();
      }

      /**
       * Emits the head row and reads the next one, returning false once the block is exhausted so
       * the caller deletes it.
       */
      public boolean outputRow(TableConsumerEx outputConsumer) throws IOException {
        try {
          outputConsumer.accept(nextRow.row, nextRow.rowNumber);
          nextRow = SortRow.read(input, nullOrders);
          return nextRow != null;
        } catch (IOException | RuntimeException e) {
          delete();
          throw e;
        }
      }

      public void delete() {
        if (input != null)
          input.close();
        if (output != null)
          output.delete();
      }
    }
  }

  /**
   * A buffered row with its original row number and one ValueComparison per key column, compared
   * element by element by the chained comparator.
   */
  private static class SortRow {
    private final List<Object> row;
    private final int rowNumber;
    private final ValueComparison[] keyComparisons;

    public SortRow(List<Object> row, int rowNumber, ValueComparison[] keyComparisons) {
      this.row = row;
      this.rowNumber = rowNumber;
      this.keyComparisons = keyComparisons;
    }

    public static SortRow create(List<Object> row, int rowNumber, List<TableColumn> keyColumns, int[] nullOrders) {
      ValueComparison[] keyComparisons = new ValueComparison[nullOrders.length];
      for (int i = 0; i < keyComparisons.length; ++i)
        keyComparisons[i] = ValueComparison.create(keyColumns.get(i).value, nullOrders[i], true);

      return new SortRow(row, rowNumber, keyComparisons);
    }

    /**
     * Reads fields in the order write stores them (row, row number, one key object per key); an
     * EOFException at any read returns null, which callers treat as the end of the block.
     */
    public static SortRow read(TableCache.Reader input, int[] nullOrders) throws IOException {
      try {
        List<Object> row = input.readRow();
        int rowNumber = input.readInt();

        ValueComparison[] keyComparisons = new ValueComparison[nullOrders.length];
        for (int i = 0; i < keyComparisons.length; ++i)
          keyComparisons[i] = ValueComparison.create(input.readObject(), nullOrders[i], true);

        return new SortRow(row, rowNumber, keyComparisons);
      } catch (EOFException e) {
        return null;
      }
    }

    public void write(TableCache.Writer output) throws IOException {
      output.writeRow(row);
      output.writeInt(rowNumber);
      for (int i = 0; i < keyComparisons.length; ++i)
        output.writeObject(keyComparisons[i].getValue());
    }

    /**
     * A descending key swaps the operands, so the same ValueComparison ordering is simply
     * reversed.
     */
    private static Comparator<SortRow> comparator(int i, boolean reversed) {
      return reversed
          ? (a, b) -> b.keyComparisons[i].compareTo(a.keyComparisons[i])
          : (a, b) -> a.keyComparisons[i].compareTo(b.keyComparisons[i]);
    }
  }

  @Extension
  public static class OpDescriptor extends Descriptor<Op> {
    @Override
    public String getDisplayName() {
      return "Sort Table";
    }
  }
}
