/*
 * Builds a pivot table from rows passed one at a time to addRow, then returns it through
 * iteration. The first row is taken as the header: row, column and data references are resolved to
 * column offsets, and two FieldBundles are created. The row bundle keys lists of accumulators by
 * row-field values, and the column bundle hands out a sequential column offset for each distinct
 * column-value combination. Each later row is reduced into the accumulator where its row instance
 * and column offset meet. Iterating sorts each field's distinct values and yields a header line,
 * then one line per non-empty row combination.
 */
package com.alneren;

import com.alneren.compiler.AggregateFunctions;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueComparison;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class PivotTable implements Iterable<List<Object>>
{
    private final List<Object> rowRefs;
    private final List<Object> colRefs;
    private final List<List<Object>> dataRefs;
    private FieldBundle<List<AggregateFunctions.Accumulator>> rowFields;
    private FieldBundle<Integer> colFields;
    /**
     * Incremented by the column bundle's supplier, so each new column combination takes the next
     * offset into every row's accumulator list.
     */
    private int colFieldCount;
    private PivotFunction[] dataFunctions;
    /**
     * Decides whether the data functions become an extra row field or an extra column field.
     */
    private boolean dataInRows;
    /**
     * Holds the first runtime error raised while adding rows; iterator rethrows it.
     */
    private RuntimeException buildError;


    public PivotTable(List<Object> rowRefs, List<Object> colRefs, List<List<Object>> dataRefs, boolean dataInRows)
    {
        this.rowRefs = rowRefs;
        this.colRefs = colRefs;
        this.dataRefs = dataRefs;
        this.dataInRows = dataInRows;
    }


    /**
     * Must run after addRow has seen the header row. rows index the row combinations; cols are
     * output column positions, so the leading row-label columns are subtracted. With two row
     * fields, col 3 maps to colValues[1] and col 0 becomes -2, giving null. Each label is prefixed
     * with "=".
     */
    public Map<String, Object> createMetadata(String sourceRef, List<Integer> rows, List<Integer> cols)
    {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("source", sourceRef);
        metadata.put("rowFields", rowFields.fieldOffsets());
        metadata.put("colFields", colFields.fieldOffsets());

        Object[] rowValues = rowFields.fieldValues(value -> "=" + value);
        Object[] colValues = colFields.fieldValues(value -> "=" + value);
        metadata.put("rowValues", rows.stream().map(index -> rowValues[index]).toArray());
        metadata.put("colValues", cols.stream().map(index -> {
            // fields.size() includes the data field when it sits in rows, matching the header
            // built by iterator, which adds every row field name including "Value".
            index -= rowFields.fields.size();
            return ((index >= 0) && (index < colValues.length)) ? colValues[index] : null;
        }).toArray());
        return metadata;
    }


    public Iterator<List<Object>> iterator()
    {
        if (buildError != null)
            throw buildError;
        // No header row has been seen yet, so there is nothing to emit.
        if (dataFunctions == null)
            return Collections.emptyIterator();

        List<Object> header = new ArrayList<>();
        header.addAll(rowFields.fieldNames);

        // Column combinations are collected once so that the header labels and the data offsets
        // share one order. Each stream() call also re-sorts the fields and updates the progress
        // counters.
        List<AbstractMap.SimpleEntry<String[], Integer>> colFieldsCache = colFields.stream().collect(Collectors.toList());
        for (AbstractMap.SimpleEntry<String[], ?> fieldEntry : colFieldsCache)
            header.add(Arrays.stream(fieldEntry.getKey()).filter(s -> !s.isEmpty()).collect(Collectors.joining(" ")).trim());

        // Each column entry's value is the offset its supplier assigned when the combination was
        // first seen, not its sorted position.
        int[] dataOffsets = colFieldsCache.stream().mapToInt(AbstractMap.SimpleEntry::getValue).toArray();
        Stream<List<Object>> rowStream = rowFields.stream().map(entry -> {
            List<Object> row = new ArrayList<>();
            row.addAll(Arrays.asList(entry.getKey()));

            List<AggregateFunctions.Accumulator> dataValues = entry.getValue();
            for (int dataOffset : dataOffsets)
            {
                // A row's list only grows as far as the highest offset written to it, so a shorter
                // list means this column had no data for the row.
                if (dataOffset >= dataValues.size())
                    row.add(null);
                else
                {
                    AggregateFunctions.Accumulator dataValue = dataValues.get(dataOffset);
                    // Null slots are padding added by addRowCell for columns this row never
                    // reached.
                    row.add((dataValue == null) ? null : dataValue.resultNoThrow());
                }
            }
            return row;
        });
        return Stream.concat(Stream.of(header), rowStream).iterator();
    }


    public int progress()
    {
        return rowFields.progress();
    }


    public void addRow(List<Object> row)
    {
        try
        {
            // The first row is the header: its cells become references that map to column
            // positions.
            if (dataFunctions == null)
            {
                Map<Object, Integer> refMap = new HashMap<>();
                TableColumn.RefBuilder refBuilder = new TableColumn.RefBuilder();
                for (int i = 0; i < row.size(); i++)
                {
                    String columnRef = refBuilder.createRef(row.get(i));
                    refMap.put(columnRef, i);
                }

                // References not found in the header are dropped, not reported.
                int[] rowFieldOffsets = lookupColumnOffsets(rowRefs, refMap);
                int[] colFieldOffsets = lookupColumnOffsets(colRefs, refMap);
                dataFunctions = lookupColumnFunctions(dataRefs, refMap);

                if ((dataFunctions.length == 0) && (rowFieldOffsets.length == 0))
                    dataInRows = true;

                // Only one bundle receives the data functions, so the data field ends up either as
                // the last row field or as the last column field.
                PivotFunction[] rowDataFunctions = dataInRows ? dataFunctions : null;
                PivotFunction[] colDataFunctions = !dataInRows ? dataFunctions : null;

                rowFields = new FieldBundle<>(rowFieldOffsets, rowDataFunctions, row, ArrayList::new);
                // Each distinct column combination gets a stable offset in first-seen order: the
                // first gets 0, the next 1, and so on.
                colFields = new FieldBundle<>(colFieldOffsets, colDataFunctions, row, () -> colFieldCount++);
            }
            else if (buildError == null)
            {
                if (dataInRows)
                {
                    // With data in rows, the source row has one column offset and one row instance
                    // per function; index i selects that function's value in the data field.
                    int dstOffset = colFields.createInstance(row, 0);
                    for (int i = 0; i < dataFunctions.length; i++)
                    {
                        PivotFunction dataFunction = dataFunctions[i];
                        List<AggregateFunctions.Accumulator> dstRow = rowFields.createInstance(row, i);
                        addRowCell(row, dataFunction, dstRow, dstOffset);
                    }
                }
                else
                {
                    // With data in columns, the source row has one row instance and each function
                    // gets its own column offset.
                    List<AggregateFunctions.Accumulator> dstRow = rowFields.createInstance(row, 0);
                    for (int i = 0; i < dataFunctions.length; i++)
                    {
                        PivotFunction dataFunction = dataFunctions[i];
                        int dstOffset = colFields.createInstance(row, i);
                        addRowCell(row, dataFunction, dstRow, dstOffset);
                    }
                }
            }
        }
        catch (RuntimeException e)
        {
            buildError = e;
        }
    }


    /**
     * Pads the row's list with nulls up to the target offset before reducing. With offset 3 and
     * list size 1, three nulls are added, giving size 4.
     */
    private void addRowCell(List<Object> srcRow, PivotFunction dataFunction, List<AggregateFunctions.Accumulator> dstRow, int dstOffset)
    {
        while (dstOffset >= dstRow.size())
            dstRow.add(null);
        AggregateFunctions.Accumulator accumulator = dstRow.get(dstOffset);
        // reduce receives the existing accumulator, which is null for the first value in a cell,
        // and returns the one to store.
        accumulator = dataFunction.reduce(srcRow, accumulator);
        dstRow.set(dstOffset, accumulator);
    }


    private static int[] lookupColumnOffsets(List<Object> refs, Map<Object, Integer> refMap)
    {
        if (refs == null)
            return new int[0];

        return refs.stream()
                   .map(refMap::get)
                   .filter(Objects::nonNull)
                   .mapToInt(offset -> offset)
                   .toArray();
    }


    /**
     * References for which PivotFunction.create returns null are dropped, so data indices follow
     * only the resolved functions.
     */
    private static PivotFunction[] lookupColumnFunctions(List<List<Object>> refs, Map<Object, Integer> refMap)
    {
        if (refs == null)
            return new PivotFunction[0];

        return refs.stream()
                   .map(ref -> PivotFunction.create(ref, refMap))
                   .filter(Objects::nonNull)
                   .toArray(PivotFunction[]::new);
    }


    /**
     * Stores one instance per combination of field values, keyed by each field's value index; a
     * data field, with offset -1, is keyed by the data function's index.
     */
    static class FieldBundle<T>
    {
        private final Supplier<T> constructor;
        /**
         * Counts only the real fields, not the data field; fieldOffsets and fieldValues limit
         * their output to this many.
         */
        private final int nonDataFields;
        private final List<Field> fields = new ArrayList<>();
        private final List<String> fieldNames = new ArrayList<>();
        private final Map<Key, T> map = new HashMap<>();

        /**
         * Set by stream(); progress reads these counters.
         */
        private int total = 1;
        private int used = 0;


        public FieldBundle(int[] fieldOffsets, PivotFunction[] dataFunctions, List<Object> headerRow, Supplier<T> constructor)
        {
            this.constructor = constructor;
            this.nonDataFields = fieldOffsets.length;

            for (int i : fieldOffsets)
            {
                fields.add(new Field(i));
                fieldNames.add(String.valueOf(headerRow.get(i)));
            }

            if ((dataFunctions != null) && (dataFunctions.length > 0))
            {
                // Data labels are named when there are several functions or no other fields;
                // otherwise they stay blank, so a lone function adds nothing to the labels.
                boolean namedData = (dataFunctions.length > 1) || (nonDataFields == 0);
                Field dataField = new Field(-1);
                for (PivotFunction function : dataFunctions)
                    dataField.values.add(namedData ? function.getName(headerRow) : "");

                fields.add(dataField);
                fieldNames.add("Value");
            }
        }


        /**
         * Registers unseen values as it builds the key, so every value in a row gets an index. A
         * field offset beyond the row's length counts as a null value.
         */
        public T createInstance(List<Object> row, int dataIndex)
        {
            int[] keyParts = new int[fields.size()];
            for (int i = 0; i < fields.size(); i++)
            {
                Field field = fields.get(i);
                if (field.fieldOffset < 0)
                    keyParts[i] = dataIndex;
                else
                {
                    Object fieldValue = null;
                    if (field.fieldOffset < row.size())
                        fieldValue = row.get(field.fieldOffset);
                    keyParts[i] = field.getValueIndex(fieldValue);
                }
            }

            Key key = new Key(keyParts);
            T instance = map.get(key);
            if (instance == null)
            {
                instance = constructor.get();
                map.put(key, instance);
            }
            return instance;
        }


        public int[] fieldOffsets()
        {
            return fields.stream().limit(nonDataFields).mapToInt(field -> field.fieldOffset).toArray();
        }


        public Object[] fieldValues(Function<String, String> mapper)
        {
            return stream().map(AbstractMap.SimpleEntry::getKey)
                           .map(labels -> Arrays.stream(labels).limit(nonDataFields).map(mapper).toArray())
                           .toArray();
        }


        /**
         * Enumerates every combination in sorted order as a mixed-radix number with the last field
         * varying fastest, keeping only combinations that have an instance. With factors {2,3},
         * index 4 gives 4%3=1 for the last field, then 4/3=1 gives 1%2=1 for the first, so sorted
         * positions (1,1).
         */
        public Stream<AbstractMap.SimpleEntry<String[], T>> stream()
        {
            // Recomputed on each call. With no fields, total is 1: a single combination with an
            // empty key. A field with no values makes total 0.
            total = 1;
            int[] factors = new int[fields.size()];
            // Each field computes its order only on the first call and reuses it afterwards.
            fields.forEach(Field::sort);
            for (int i = 0; i < fields.size(); i++)
            {
                factors[i] = fields.get(i).values.size();
                total *= factors[i];
            }

            return IntStream.range(0, total).mapToObj(index -> {
                int[] keyParts = new int[factors.length];
                String[] keyLabels = new String[factors.length];
                int fieldIndex = factors.length;
                while (fieldIndex-- > 0)
                {
                    Field field = fields.get(fieldIndex);
                    int valueIndex = index % factors[fieldIndex];
                    index /= factors[fieldIndex];
                    keyParts[fieldIndex] = field.getOrderedIndex(valueIndex);
                    keyLabels[fieldIndex] = field.getOrderedLabel(valueIndex);
                }

                // Counts every combination visited, including empty ones filtered out afterwards.
                // Because the stream is lazy, the count grows as the consumer pulls entries.
                ++used;
                return new AbstractMap.SimpleEntry<>(keyLabels, map.get(new Key(keyParts)));
            }).filter(entry -> entry.getValue() != null);
        }


        /**
         * Reports against two full passes: with total 10, one pass (used 10) gives 50 and a second
         * pass gives 100.
         */
        public int progress()
        {
            if (total == 0)
                return 100;
            return ((used * 100) / (total * 2));
        }


        /**
         * Gives int arrays value equality for HashMap lookup. The hash shifts 4 bits per part, so
         * different keys can collide, but equals compares every part.
         */
        private static class Key
        {
            private final int[] parts;
            private final int hashCode;

            public Key(int[] parts)
            {
                this.parts = parts;
                hashCode = Arrays.stream(parts).reduce(0, (hash, part) -> (hash << 4) + part);
            }

            @Override
            public int hashCode()
            {
                return hashCode;
            }

            @Override
            public boolean equals(Object rhs)
            {
                if (!(rhs instanceof Key rhsKey))
                    return false;

                if (rhsKey.parts.length != parts.length)
                    return false;

                for (int i = 0; i < parts.length; i++)
                {
                    if (rhsKey.parts[i] != parts[i])
                        return false;
                }
                return true;
            }
        }
    }


    /**
     * Distinct values of one source column in first-seen order, with string lookup ignoring case
     * and surrounding whitespace; a data field uses offset -1 and holds function labels.
     */
    static class Field
    {
        private final int fieldOffset;
        private final List<Object> values = new ArrayList<>();
        private final Map<Object, Integer> valueIndices = new HashMap<>();
        private int[] order;


        public Field(int fieldOffset)
        {
            this.fieldOffset = fieldOffset;
        }


        /**
         * order maps a sorted position to a value index. Zero or one value gives {0}, the data
         * field keeps function order, and other fields are sorted with ValueComparison.
         */
        private void sort()
        {
            if (order == null)
            {
                if (values.size() <= 1)
                    order = new int[]{ 0 };
                else if (fieldOffset < 0)
                    order = IntStream.range(0, values.size()).toArray();
                else
                {
                    ValueComparison[] comparisons = values.stream().map(value -> ValueComparison.create(value, 9999, false)).toArray(ValueComparison[]::new);
                    order = IntStream.range(0, values.size()).boxed()
                                     .sorted((l, r) -> comparisons[l].compareTo(comparisons[r]))
                                     .mapToInt(i -> i)
                                     .toArray();
                }
            }
        }


        private int getOrderedIndex(int instance)
        {
            return order[instance];
        }


        private String getOrderedLabel(int instance)
        {
            Object value = values.get(order[instance]);
            // Null values are labelled "(blank)".
            return (value == null) ? "(blank)" : ValueCoercion.asOutputString(value);
        }


        private int getValueIndex(Object value)
        {
            // Strings are trimmed and upper-cased only for matching; the first spelling seen is
            // kept as the label, so " abc" and "ABC" share one index.
            Object normalizedValue = ((value instanceof String) ? ((String)value).trim().toUpperCase(Locale.ROOT) : value);
            Integer valueIndex = valueIndices.get(normalizedValue);
            if (valueIndex == null)
            {
                valueIndex = values.size();
                values.add(value);
                valueIndices.put(normalizedValue, valueIndex);
            }
            return valueIndex;
        }
    }
}
