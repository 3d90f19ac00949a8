/*
 * Reads the rows of a resolved dependency table from its cache, one row per `run()`. The `handler`
 * and `supplier` fields act as a small state machine. The first `run` resolves the table, reports
 * its size, opens the cache reader and reads the header row. Later runs advance to the next row,
 * and `get` returns the current row. Any `IOException` or `RuntimeException` switches to a
 * permanent error state where `run` does nothing and `get` throws `InvalidReferenceException`.
 */
package com.alneren;

import com.alneren.compiler.ValueException;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

public class TableIterator implements Runnable, Supplier<List<Object>>, Closeable {

    private final TableDependencyManager dependencies;
    private final int sourceIndex;
    private final Consumer<Integer> sizeInit;

    private TableCache.Reader source;
    private Runnable handler;
    private Supplier<List<Object>> supplier;
    private List<Object> currentRow;

    /**
     * Linear search; returns the first iterator with the index, or null.
     */
    public static TableIterator fromIndex(int index, List<TableIterator> iterators) {
        return iterators.stream()
                .filter(t -> t.getIndex() == index)
                .findFirst()
                .orElse(null);
    }

    public TableIterator(TableDependencyManager dependencies, int sourceIndex, Consumer<Integer> sizeInit) {

        this.dependencies = dependencies;
        this.sourceIndex = sourceIndex;
        this.sizeInit = sizeInit;
        // Starts in the header state, so the first `run` reads the header.
        this.handler = this::headerHandler;
        this.supplier = this::rowSupplier;
    }

    public int getIndex() {
        return sourceIndex;
    }

    @Override
    public void run() {
        handler.run();
    }

    @Override
    public List<Object> get() {
        return supplier.get();
    }

    @Override
    public void close() {
        if (source != null) {
            source.close();
            source = null;
        }
    }

    /**
     * Must be called after the first `run`, while `get` still returns the header. An unknown name
     * throws `UnknownNameException`, and both sides are normalized before comparing.
     */
    public Supplier<Object> createSingleCellSupplier(String columnName) {

        // Obtain the index of the column reference
        List<Object> header = get();
        Object columnId = TableManager.normalize(columnName);
        int columnIndex = IntStream.range(0, header.size())
                .filter(i -> columnId.equals(TableManager.normalize(header.get(i))))
                .findFirst()
                .orElseThrow(ValueException.UnknownNameException::new);
        // Save time in inner loop using saved index of the column reference
        return () -> {
            List<Object> row = get();
            // A null row, or one shorter than the header, yields null for the cell.
            Object value = row != null && columnIndex < row.size() ? row.get(columnIndex) : null;
            // Error values stored in a cell are rethrown to the caller instead of being returned.
            if (value instanceof ValueException) throw (ValueException)value;
            return value;
        };
    }

    private void headerHandler() {
        try {
            // `getResolved` throws for a missing, invalid or failed table; the catch below turns
            // that into the error state.
            TableManager sourceTable = dependencies.getResolved(sourceIndex, "");
            // An empty table counts as an invalid reference and also leads to the error state.
            if (sourceTable.size() == 0) {
                throw new ValueException.InvalidReferenceException();
            }
            sizeInit.accept(sourceTable.size());
            source = sourceTable.getTableCache();
            currentRow = source.readRow();
            handler = this::rowHandler;
        } catch (IOException | RuntimeException e) {
            handler = TableIterator::errorHandler;
            supplier = TableIterator::errorSupplier;
        }
    }

    private void rowHandler() {
        try {
            // Each `run` replaces the current row, which `get` keeps returning until the next
            // `run`.
            currentRow = source.readRow();
        } catch (IOException | RuntimeException e) {
            // There is no way back from this state; every later `get` throws.
            handler = TableIterator::errorHandler;
            supplier = TableIterator::errorSupplier;
        }
    }

    private List<Object> rowSupplier() {
        return currentRow;
    }

    private static void errorHandler() {
        // do nothing
    }

    private static List<Object> errorSupplier() {
        throw new ValueException.InvalidReferenceException();
    }
}
