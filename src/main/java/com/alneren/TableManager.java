/*
 * Builds one output table from a source sheet. addRow treats the first row it receives as the
 * header: it creates a static column per header cell, then fixes column refs, runs the column-init
 * callbacks and computes the evaluation and output orders. Each later row is evaluated column by
 * column, dropped if any filter returns false, checked against the maximum size and handed to the
 * post-processor. The default post-processor records style positions, forwards rows to each row
 * consumer and counts completed rows, and complete() closes the registered close actions. Raw
 * source streams take a separate path through setRawData to the raw-data consumers, optionally
 * through a RawDataCache, and close() deletes both caches.
 */
package com.alneren;

import com.alneren.cache.CacheUsage;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueException;
import com.alneren.compiler.ValueExpression;
import com.alneren.encryption.Decrypter;
import com.alneren.views.View;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 * Handles mapping the source data to desired output formatting.
 **/
public class TableManager extends Dependency<TableManager> implements TableReferenceHandler, AutoCloseable
{
    public final int sheetIndex;
    public final String sheetName;
    private final String sheetFilename;
    /**
     * Null when no progress tracker was given, so every progress setter checks it first.
     */
    private final TableProgress.Step progressStep;

    /**
     * addColumn(name, expression) and getOutputName pass this same map instance, so setVariables
     * refills it in place instead of replacing it.
     */
    private final Map<String, String> variables = new HashMap<>();
    /**
     * These three lists are rebuilt together by buildOutputOrder and stay index-aligned with
     * outputOrder.
     */
    private final List<Function<Object, Object>> formatters = new ArrayList<>();
    private final List<String> formatStrings = new ArrayList<>();
    private final List<String> columnAlignment = new ArrayList<>();

    /**
     * These actions run once, while the header row is processed, and the list is then cleared.
     */
    private final List<Runnable> columnInitActions = new ArrayList<>();
    private final List<RawDataConsumer> rawDataActions = new ArrayList<>();
    private final List<TableConsumerEx> rowOutputActions = new ArrayList<>();
    /**
     * The default post-processor closes these in registration order. Row consumers, Closeable init
     * actions and table iterators are all added here.
     */
    private final List<Closeable> closeActions = new ArrayList<>();

    private final TableDependencyManager dependencies = new TableDependencyManager();
    private View view;

    /**
     * Header columns fill indexes 0 to staticColumnCount-1, and dynamic columns always follow
     * them.
     */
    private List<TableColumn> columns = new ArrayList<>();
    private Map<String, TableColumn> columnRefMap = new HashMap<>();
    private int staticColumnCount = 0;
    private int dynamicColumnCount = 0;
    /**
     * Counts placeholder columns created for unknown refs during a focused preview.
     */
    private int missingColumnCount = 0;

    private final List<Supplier<Boolean>> filters = new ArrayList<>();
    private final List<TableIterator> tableIterators = new ArrayList<>();
    /**
     * Both orders are null until the header row has been processed.
     */
    private List<TableColumn> evaluationOrder;
    private List<TableColumn> outputOrder;

    private TableCache tableCache;
    private RawDataCache rawDataCache;
    /**
     * Set by generateTableCache. It forces raw data to be copied into a RawDataCache even when
     * there is only one consumer.
     */
    private boolean needRawDataCache = false;
    private boolean rawDataReceived = false;
    private TableConsumerEx postProcessor;

    private boolean isPreview = false;
    private boolean isFocused = false;
    private boolean forcedRefresh = false;
    private boolean noFail = false;
    private CacheUsage cacheUsage = CacheUsage.NO_CACHE;

    /**
     * receivedSize counts every row given to addRow, including the header and filtered rows.
     * acceptedSize counts rows that passed the filters, and completedSize counts rows the default
     * post-processor forwarded.
     */
    private int receivedSize = 0;
    private int acceptedSize = 0;
    private int completedSize = 0;
    /**
     * Starts at 1 for the header row. It is only ever raised, except that setRawData resets it to
     * 0.
     */
    private int expectedSize = 1;
    /**
     * Starts at 0, so a caller must raise it before the first addRow, or the header row itself
     * throws TableMaximumSizeException.
     */
    private int maximumSize = 0;
    private TableStyles styles = new TableStyles();
    private JSONObject metadata = new JSONObject();
    /**
     * Keyed by the runtime class of each stored value.
     */
    private Map<Class<?>, Object> contextData = new HashMap<>();

    private String conversionType = null;
    private List<String> conversionColumns = null;
    private Decrypter decrypter = null;
    private TableErrorTracker errorTracker = null;
    private ArtifactSupplier artifactSupplier;

    /**
     * Each table is stored twice, under its normalized name and under its Integer index, so either
     * can be used for lookup. For example, "Sheet 1" at index 0 is reachable as "sheet1" and as 0,
     * and a later table with the same normalized name replaces the earlier one.
     */
    public static Map<Object, TableManager> createMap(List<TableManager> tables)
    {
        Map<Object, TableManager> tableMap = new HashMap<>();
        tables.forEach(table ->
        {
            tableMap.put(normalize(table.sheetName), table);
            tableMap.put(table.sheetIndex, table);
        });
        return tableMap;
    }

    /**
     * Progress starts out as the current row number in rows. setProgressRowCount can later switch
     * it to a percentage.
     */
    public TableManager(int sheetIndex, String sheetName, String sheetFilename, TableProgress progress)
    {
        this.sheetIndex = sheetIndex;
        this.sheetName = sheetName;
        this.sheetFilename = sheetFilename;

        // By default, output rows are passed on to the row output consumers.
        postProcessor = createDefaultPostProcessor();

        // Register a step to calculate total progress.
        progressStep = (progress != null) ? progress.addStep(sheetName) : null;

        // Set the progress to track rows read.
        setProgress(this::getCurrentRowNumber, "rows");
    }

    public void setView(View view)
    {
        this.view = view;
    }

    public View getView()
    {
        return view;
    }

    /**
     * Copies into the existing map so that expressions already holding this instance see the new
     * values.
     */
    public void setVariables(Map<String, String> variables)
    {
        this.variables.clear();
        this.variables.putAll(variables);
    }

    public Map<String, String> getVariables()
    {
        return variables;
    }

    /**
     * Actions that are also Closeable are closed together with the row consumers at completion.
     */
    public void onColumnsInitialized(Runnable action)
    {
        columnInitActions.add(action);
        if (action instanceof Closeable)
            closeActions.add((Closeable)action);
    }

    public void onRawData(RawDataConsumer action)
    {
        rawDataActions.add(action);
    }

    /**
     * Adapts a consumer that ignores the row number. close is still forwarded, so it runs at
     * completion.
     */
    public void onRowOutput(TableConsumer action)
    {
        onRowOutput(new TableConsumerEx()
        {
            @Override
            public void accept(List<Object> row, int rowNumber) throws IOException
            {
                action.accept(row);
            }
            @Override
            public void close() throws IOException
            {
                action.close();
            }
        });
    }

    public void onRowOutput(TableConsumerEx action)
    {
        rowOutputActions.add(action);
        closeActions.add(action);
    }

    public boolean hasRowOutputConsumers()
    {
        return !rowOutputActions.isEmpty();
    }

    public boolean hasRawDataConsumers()
    {
        // Also true once a table cache has been requested, because that needs the raw data kept.
        return !rawDataActions.isEmpty() || needRawDataCache;
    }

    /**
     * Only strings change: they are lowercased with the root locale and all whitespace is removed,
     * so "Sheet 1" and "sheet1" match. Other ids, such as Integer indexes, pass through unchanged.
     */
    public static Object normalize(Object id)
    {
        if (!(id instanceof String))
            return id;
        return ((String)id).toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    /**
     * A header column is inserted at the end of the static block, ahead of every dynamic column.
     * The index is read before the increment, so the first header cell gets index 0 at position 0.
     */
    public void addColumn(String name)
    {
        columns.add(staticColumnCount, new TableColumn(staticColumnCount++, name));
    }

    /**
     * A dynamic column is appended after every static one and numbered by its own counter.
     */
    public void addColumn(String name, TableColumn.Provider provider)
    {
        columns.add(new TableColumn(dynamicColumnCount++, name, provider));
    }

    public void addColumn(String name, String expression)
    {
        addColumn(name, new ValueExpression(expression, variables, dependencies, this, this));
    }

    /**
     * A list of 3 values raises both the maximum and the expected size to at least 4: the header
     * plus 3 data rows.
     */
    public void addColumn(String name, List<?> values)
    {
        // Collection is known-size, so add an extra row for the header.
        setMaximumSize(values.size() + 1);
        setExpectedSize(values.size() + 1);
        columns.add(new TableColumn(dynamicColumnCount++, name, values));
    }

    public TableColumn getColumn(int index)
    {
        if (index >= columns.size())
            return null;
        return columns.get(index);
    }

    /**
     * In a focused preview, an unknown ref yields placeholder columns instead of null. Otherwise a
     * missing ref returns null.
     */
    public TableColumn getColumn(String columnRef)
    {
        TableColumn column = columnRefMap.get(columnRef);
        if (isFocusedPreview() && (column == null))
            column = createMissingColumn(columnRef);
        return column;
    }

    /**
     * Keys are normalized names, and a later column with the same normalized name overwrites an
     * earlier one.
     */
    public Map<Object, TableColumn> getColumnNameMap()
    {
        Map<Object, TableColumn> columnMap = new HashMap<>();
        columns.forEach(col -> columnMap.put(normalize(col.name), col));
        return columnMap;
    }

    public void addFilter(Supplier<Boolean> filter)
    {
        filters.add(filter);
    }

    @Override
    public void addTableReference(String tableName, String columnName, Consumer<Supplier<Object>> tableOutput)
    {
        // All references to a table share one TableIterator. It is advanced on every addRow and
        // closed at completion.
        int tableIndex = dependencies.add(tableName);
        TableIterator tableIterator = TableIterator.fromIndex(tableIndex, tableIterators);
        if (tableIterator == null)
        {
            tableIterator = new TableIterator(dependencies, tableIndex, this::setExpectedSize);
            tableIterators.add(tableIterator);
            closeActions.add(tableIterator);
        }
        TableIterator tableSource = tableIterator;

        // The supplier is bound only after the columns exist. If binding throws ValueException,
        // the reference instead gets a supplier that rethrows it on every read, and the expected
        // size becomes at least 2, so padding emits one data row after the header.
        onColumnsInitialized(() ->
        {
            try
            {
                tableOutput.accept(tableSource.createSingleCellSupplier(columnName));
            }
            catch (ValueException e)
            {
                tableOutput.accept(() ->
                {
                    throw e;
                });
                setExpectedSize(2);
            }
        });
    }

    public void addRow(List<Object> row) throws IOException
    {
        // The number is taken before filtering, so filtered rows still use up numbers. If row 2 is
        // filtered out, the next output row is numbered 3.
        int rowNumber = receivedSize++;
        // Table iterators advance in step with this table's rows.
        tableIterators.forEach(Runnable::run);

        List<Object> output = new ArrayList<>();
        // The header is recognized by the fact that no row has been accepted yet.
        if (acceptedSize == 0)
        {
            // Null header cells become empty names.
            row.forEach(header -> addColumn(header == null ? "" : header.toString()));
            saveSourceColumnNames();
            // Init actions run after the refs exist and before the orders are computed. Any
            // placeholder columns they add through getColumn therefore appear in the missing
            // range, the evaluation order and the output.
            buildColumnRefs();
            columnInitActions.forEach(action -> action.run());
            columnInitActions.clear();
            saveMissingColumnRange();
            buildEvaluationOrder();
            buildOutputOrder();
            outputOrder.forEach(c -> output.add(c.name));
        }
        else
        {
            // Columns are evaluated in dependency order, so each one sees its inputs' values for
            // this row.
            evaluationOrder.forEach(c -> c.evaluate(row));
            for (Supplier<Boolean> filter : filters)
            {
                // A rejected row returns before the size check and the acceptedSize increment, so
                // it never counts toward the maximum.
                if (!filter.get())
                    return;
            }
            outputOrder.forEach(c -> output.add(c.value));
        }
        // The check comes before the increment. With maximumSize 4, the header and three data rows
        // pass, and the fifth accepted row throws.
        if (acceptedSize >= maximumSize)
            throw new TableMaximumSizeException();
        acceptedSize++;
        postProcessor.accept(output, rowNumber);
    }

    /**
     * Zero-based with the header included, so the header is row 0 and -1 means nothing has been
     * received yet.
     */
    public int getCurrentRowNumber()
    {
        return (receivedSize - 1);
    }

    public boolean hasData()
    {
        return ((receivedSize > 0) || rawDataReceived);
    }

    /**
     * A single completed row means only the header was output. Received raw data counts as
     * content.
     */
    public boolean isEmpty()
    {
        return ((completedSize <= 1) && !rawDataReceived);
    }

    public void verifyHasTableData()
    {
        if (receivedSize == 0)
        {
            throw new RuntimeException(String.format("%s does not contain table data", sheetName));
        }
    }

    public TableConsumerEx getPostProcessor()
    {
        return postProcessor;
    }

    public void setPostProcessor(TableConsumerEx postProcessor)
    {
        this.postProcessor = postProcessor;
    }

    private TableConsumerEx createDefaultPostProcessor()
    {
        return new TableConsumerEx()
        {
            @Override
            public void accept(List<Object> row, int rowNumber) throws IOException
            {
                // Passes both the source row number and the output position, which differ once
                // rows have been filtered.
                styles.finalizeRowPosition(rowNumber, completedSize);
                for (TableConsumerEx action : rowOutputActions)
                    action.accept(row, rowNumber);
                completedSize++;
            }

            @Override
            public void close() throws IOException
            {
                try
                {
                    // The metadata step sits in try/finally, so the consumers are still closed if
                    // it fails.
                    styles.addToTableMetadata(metadata);
                }
                finally
                {
                    IOException firstException = null;
                    // Every action is closed even after an earlier one fails, but only the first
                    // IOException is rethrown. The lists are cleared first, so a later close finds
                    // nothing left to close.
                    for (Closeable action : closeActions)
                    {
                        try
                        {
                            action.close();
                        }
                        catch (IOException e)
                        {
                            if (firstException == null)
                                firstException = e;
                        }
                    }
                    rawDataActions.clear();
                    rowOutputActions.clear();
                    closeActions.clear();
                    if (firstException != null)
                        throw firstException;
                }
            }
        };
    }

    /**
     * Closes whatever post-processor is currently set, which may be a replacement for the default
     * one.
     */
    public void complete() throws IOException
    {
        postProcessor.close();
    }

    public void setPreview(boolean isPreview, boolean isFocused)
    {
        this.isPreview = isPreview;
        this.isFocused = isFocused;
    }

    public boolean isPreview()
    {
        return isPreview;
    }

    public boolean isFocusedPreview()
    {
        return (isPreview && isFocused);
    }

    public void setForcedRefresh(boolean forcedRefresh)
    {
        this.forcedRefresh = forcedRefresh;
    }

    public boolean isForcedRefresh()
    {
        return forcedRefresh;
    }

    public void setNoFail(boolean noFail)
    {
        this.noFail = noFail;
    }

    public boolean noFail()
    {
        return noFail;
    }

    public void setCacheUsage(CacheUsage cacheUsage)
    {
        this.cacheUsage = cacheUsage;
    }

    public CacheUsage cacheUsage()
    {
        return cacheUsage;
    }

    /**
     * Only raises the limit; a lower value is ignored.
     */
    public void setMaximumSize(Integer size)
    {
        maximumSize = Math.max(maximumSize, size);
    }

    public void setExpectedSize(int size)
    {
        expectedSize = Math.max(expectedSize, size);
    }

    /**
     * Empty source rows still run every column, so dynamic columns supply the values. With
     * expectedSize 4 and only the header received, three rows are added, and each filtered row
     * still raises receivedSize.
     */
    public void padRowsToExpectedSize() throws IOException
    {
        while (receivedSize < expectedSize)
            addRow(Collections.emptyList());
    }

    public int size()
    {
        return completedSize;
    }

    public List<Function<Object, Object>> formatters()
    {
        return formatters;
    }

    public List<String> formatStrings()
    {
        return formatStrings;
    }

    public List<String> columnAlignment()
    {
        return columnAlignment;
    }

    /**
     * outputOrder is null before the header row, so this must not be called earlier.
     */
    public Stream<TableColumn> columns()
    {
        return outputOrder.stream();
    }

    public void setProgress(TableProgress.Supplier supplier, String units)
    {
        if (progressStep != null)
            progressStep.setSupplier(supplier, units);
    }

    public void setProgressState(TableProgress.State state)
    {
        if (progressStep != null)
            progressStep.setState(state);
    }

    public void setProgressRowCount(int rowCount)
    {
        setProgress(() ->
        {
            // Divides by the larger of the given count and the expected data rows, never less than
            // 1, so it never divides by zero. With rowCount 0 and expectedSize 51 the divisor is
            // 50, and row 25 reports 50%. The current row is capped, so the result stays at or
            // below 100.
            int lastRowNumber = Math.max(Math.max(rowCount, expectedSize - 1), 1);
            int currentRowNumber = Math.min(getCurrentRowNumber(), lastRowNumber);
            return ((currentRowNumber * 100) / lastRowNumber);
        }, "%");
    }

    public TableStyles styles()
    {
        return styles;
    }

    public JSONObject metadata()
    {
        return metadata;
    }

    public <T> void setContextData(T data)
    {
        // Because the key is the argument's runtime class, getContextData must be given that exact
        // class, not a supertype.
        contextData.put(data.getClass(), data);
    }

    @SuppressWarnings("unchecked")
    public <T> T getContextData(Class<T> cls)
    {
        return (T)contextData.get(cls);
    }

    public void setRawData(InputStream rawStream, String rawFileExt, String rawMimeType, Charset rawCharset) throws IOException
    {
        setRawData(rawStream, rawFileExt, rawMimeType, rawCharset, null);
    }

    /**
     * Marks the table as having content, optionally truncates text streams, delivers the stream to
     * the raw consumers, and finally sets expectedSize to 0, so padding adds no rows.
     */
    public void setRawData(InputStream rawStream, String rawFileExt, String rawMimeType, Charset rawCharset, JSONObject rawMetadata) throws IOException
    {
        rawDataReceived = true;

        // If the table size has an upper limit, determine whether the source data is text. If
        // so, limit the amount of data based on that limit. This way the user doesn't need
        // to process all of the data if they specify a maximum size.
        boolean textContent = ((rawMimeType.startsWith("text/") && !rawMimeType.endsWith("/html")) ||
                rawMimeType.endsWith("/xml") || rawMimeType.endsWith("/json"));
        if (textContent && (maximumSize != Integer.MAX_VALUE))
        {
            rawStream = new FilterInputStream(rawStream)
            {
                // Limits are maximumSize newlines or maximumSize*100 bytes, whichever is reached
                // first. maximumSize 10 allows 10 lines or 1000 bytes.
                private int linesRemaining = maximumSize;
                private int bytesRemaining = maximumSize * 100;

                @Override
                public int read() throws IOException
                {
                    // Single-byte reads go through the bulk read, so the same limits apply.
                    byte[] b = new byte[] { 0 };
                    int read = read(b, 0, 1);
                    return ((read > 0) ? (b[0] & 0xFF) : -1);
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException
                {
                    // Returns -1 once the byte budget is used up or the line limit has been
                    // reached.
                    if (bytesRemaining <= 0)
                        return -1;
                    int read = super.read(b, off, Math.min(len, bytesRemaining));
                    if (read > 0)
                    {
                        bytesRemaining -= read;
                        for (int i = 0; i < read; ++i)
                        {
                            // When the last allowed line ends, the byte budget is zeroed so later
                            // reads report end of stream, and the returned count is cut back to
                            // end at a newline.
                            if ((b[off + i] == '\n') && (--linesRemaining <= 0))
                            {
                                bytesRemaining = 0;
                                read = (i + 1);
                            }
                        }
                    }
                    return read;
                }
            };
        }

        // Cache the raw data if needed by a raw data consumer or the table cache.
        //
        // IMPORTANT: Optimize for the common case of a single consumer and no caching
        // to avoid the I/O overhead (in time and disk space) of caching the raw data.
        if ((rawDataActions.size() == 1) && !needRawDataCache)
        {
            // The lone consumer reads the stream directly, and this method does not close it.
            rawDataActions.get(0).accept(rawStream, rawFileExt, rawMimeType, rawCharset, rawMetadata);
        }
        else if ((rawDataActions.size() > 0) || needRawDataCache)
        {
            // Otherwise the stream is copied once into the cache, and each consumer then reads its
            // own stream from it, so every consumer sees all of the data. Try-with-resources
            // closes each of these streams.
            rawDataCache = new RawDataCache(rawFileExt, rawMimeType, rawCharset);
            try (
                    InputStream inputStream = rawStream;
                    OutputStream outputStream = rawDataCache.getWriter();
            )
            {
                IOUtils.copy(inputStream, outputStream);
            }
            for (RawDataConsumer action : rawDataActions)
            {
                try (
                        InputStream rawCacheStream = rawDataCache.getStream();
                )
                {
                    action.accept(rawCacheStream, rawFileExt, rawMimeType, rawCharset, rawMetadata);
                }
            }
        }

        // Update the progress.
        expectedSize = 0;
    }

    public RawDataCache getRawData()
    {
        return rawDataCache;
    }

    public void setConversionType(String type)
    {
        conversionType = type;
    }

    public String getConversionType()
    {
        return conversionType;
    }

    public void setConversionColumns(List<String> columns)
    {
        conversionColumns = columns;
    }

    public List<String> getConversionColumns()
    {
        return conversionColumns;
    }

    public void setDecrypter(Decrypter decrypter)
    {
        this.decrypter = decrypter;
    }

    public Decrypter getDecrypter()
    {
        return decrypter;
    }

    public TableDependencyManager getDependencies()
    {
        return dependencies;
    }

    @Override
    public List<TableManager> getResolvedDependencies()
    {
        return dependencies.getResolved();
    }

    /**
     * tableCache is null unless generateTableCache has been called.
     */
    public int getTableCacheRowCount()
    {
        return tableCache.rowCount();
    }

    public TableCache.Reader getTableCache() throws IOException
    {
        return tableCache.sequentialAccess();
    }

    public TableCache.RandomAccessReader getRandomAccessTableCache() throws IOException
    {
        return tableCache.randomAccess();
    }

    /**
     * Deletes the cache storage only. complete() is what closes the consumers.
     */
    @Override
    public void close()
    {
        if (tableCache != null)
        {
            tableCache.delete();
            tableCache = null;
        }
        if (rawDataCache != null)
        {
            rawDataCache.delete();
            rawDataCache = null;
        }
    }

    public void generateTableCache()
    {
        // The table cache is registered as a row consumer only once, and raw data must then be
        // cached as well.
        if (tableCache == null)
            onRowOutput(tableCache = new TableCache());
        needRawDataCache = true;
    }

    public void setErrorTracker(TableErrorTracker errorTracker)
    {
        this.errorTracker = errorTracker;
        // The tracker also receives every output row.
        if (errorTracker != null)
            onRowOutput(errorTracker);
    }

    public TableErrorTracker getErrorTracker()
    {
        return errorTracker;
    }

    public void setArtifactSupplier(ArtifactSupplier artifactSupplier)
    {
        this.artifactSupplier = artifactSupplier;
    }

    /**
     * Tries the sheet's own artifact first and falls back to the index artifact when the first
     * name raises NoSuchFileException.
     */
    public InputStream getLastSuccessfulArtifact(String fileExt) throws IOException
    {
        try
        {
            return artifactSupplier.get(getArtifactName(fileExt, false));
        }
        catch (NoSuchFileException e)
        {
            return artifactSupplier.get(getArtifactName(fileExt, true));
        }
    }

    /**
     * For example, sheet "Q1/Q2: Sales" with extension csv becomes "Q1 Q2 Sales.csv". A null or
     * empty name gives Untitled, and forIndex ignores the name entirely.
     */
    public static String getArtifactName(String sheetName, String fileExt, boolean forIndex)
    {
        if (forIndex)
            return String.format("Index.%s", fileExt);
        else if ((sheetName != null) && !sheetName.isEmpty())
            return String.format("%s.%s", safeFilename(sheetName), fileExt);
        else
            return String.format("Untitled.%s", fileExt);
    }

    public String getArtifactName(String fileExt, boolean forIndex)
    {
        return getArtifactName(sheetName, fileExt, forIndex);
    }

    public String getOutputName(String fileExt)
    {
        // sheetFilename is evaluated as an expression against the variables. An Exception result
        // or an empty string falls back to the artifact name.
        Object customValue = ValueExpression.evaluate(sheetFilename, variables);
        if (!(customValue instanceof Exception))
        {
            String customName = ValueCoercion.asOutputString(customValue);
            if (!customName.isEmpty())
            {
                customName = safeFilename(customName);
                // The extension is added only when the sanitized name has no dot, so "report"
                // becomes "report.csv" while "report.txt" stays as it is.
                if (!customName.contains("."))
                    customName = customName + "." + fileExt;
                return customName;
            }
        }
        return getArtifactName(fileExt, false);
    }

    private static String safeFilename(String s)
    {
        // Each run of space, slash, colon, asterisk, question mark, double quote, hash, percent,
        // less-than or greater-than becomes a single space, and the ends are trimmed.
        return s.replaceAll("[ /\\:*?\"#%<>]+", " ").trim();
    }

    private void saveSourceColumnNames()
    {
        // Runs only in a focused preview. createMissingColumn later inserts into this metadata
        // list, so it depends on this having run.
        if (isFocusedPreview())
        {
            List<String> names = columns.stream().map(c -> c.name).collect(Collectors.toList());
            metadata.put("columns", names);
        }
    }

    private void saveMissingColumnRange()
    {
        if (isFocusedPreview() && (missingColumnCount > 0))
        {
            // Placeholders are always inserted at the end of the static block, so they form its
            // tail. For example, 5 static columns that include 2 placeholders give [3, 5].
            int endRange = staticColumnCount;
            int startRange = endRange - missingColumnCount;
            metadata.put("missingColumnRange", Arrays.asList(startRange, endRange));
        }
    }

    private TableColumn createMissingColumn(String columnRef)
    {
        // A ref such as "Sales#2" is split at the last '#' into the name Sales and the count 2.
        // Refs for instances 1 to 2 are rebuilt with a fresh RefBuilder, and each one absent from
        // the map gets a placeholder. A non-numeric suffix makes parseInt throw.
        int hash = columnRef.lastIndexOf('#');
        String name = (hash < 0) ? columnRef : columnRef.substring(0, hash);
        int instanceCount = (hash < 0) ? 1 : Integer.parseInt(columnRef.substring(hash + 1));
        TableColumn.RefBuilder refBuilder = new TableColumn.RefBuilder();
        for (int i = 0; i < instanceCount; ++i)
        {
            columnRef = refBuilder.createRef(name);
            if (!columnRefMap.containsKey(columnRef))
            {
                // A placeholder holds NotAvailableException as its value, is inserted as a static
                // column, and is mirrored into the metadata column list at the same index.
                ValueException value = new ValueException.NotAvailableException();
                TableColumn column = new TableColumn(staticColumnCount, name, value);
                columns.add(staticColumnCount, column);
                columnRefMap.put(columnRef, column);
                metadata.getJSONArray("columns").add(staticColumnCount, name);
                ++staticColumnCount;
                ++missingColumnCount;
            }
        }
        // Returns the last static column, which is the newest placeholder when one was added.
        return columns.get(staticColumnCount - 1);
    }

    private void buildColumnRefs()
    {
        // One RefBuilder serves both groups: dynamic columns get their refs first, then the header
        // columns.
        TableColumn.RefBuilder refBuilder = new TableColumn.RefBuilder();
        Consumer<TableColumn> createRef = column ->
        {
            String columnRef = refBuilder.createRef(column.name);
            columnRefMap.put(columnRef, column);
        };
        // The map is rebuilt from scratch on each call.
        columnRefMap.clear();
        columns.subList(staticColumnCount, columns.size()).forEach(createRef);
        columns.subList(0, staticColumnCount).forEach(createRef);
    }

    private void buildEvaluationOrder()
    {
        // Dependencies are resolved through normalized column names.
        Map<Object, TableColumn> columnMap = getColumnNameMap();
        columns.forEach(col -> col.resolveDependencies(columnMap));
        evaluationOrder = new ArrayList<>();
        columns.forEach(col ->
        {
            // Hidden columns enter the evaluation order only when referenced externally. Visible
            // columns are always added through orderDependencies.
            if (!col.hidden || col.referencedExternally)
                col.orderDependencies(evaluationOrder, true);
        });
    }

    private void buildOutputOrder()
    {
        outputOrder = columns.stream()
                // Sort by output order.
                .sorted((l, r) -> l.order - r.order)
                // Return columns that should be output.
                .filter(c -> !c.hidden)
                .collect(Collectors.toList());
        styles.resolveColumns(outputOrder);

        // Cleared first so the three lists stay index-aligned with outputOrder.
        formatters.clear();
        formatStrings.clear();
        columnAlignment.clear();
        outputOrder.forEach(column ->
        {
            formatters.add(column.formatter);
            formatStrings.add(column.formatString);
            columnAlignment.add(column.alignment);
        });
    }

    //**********************************************************************************************

    /**
     * Supplies previous, successfully-generated artifacts.
     */
    public interface ArtifactSupplier
    {
        /**
         * getLastSuccessfulArtifact treats a NoSuchFileException from here as "absent" and retries
         * with the index name.
         */
        InputStream get(String artifactName) throws IOException;
    }
}
