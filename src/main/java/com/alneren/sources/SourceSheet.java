/*
 * Builds a table from another table named by ref. If the referenced table still holds its raw
 * input, that input is parsed again with this source's sheet, header, type-detection, separator
 * and password settings; otherwise its cached rows are copied along with its styles, and the
 * source columns' formatters and alignment are applied where the target columns have none. accept
 * registers the dependency and read uses the stored index to fetch the resolved table.
 */
package com.alneren.sources;

import com.alneren.PasswordUtils;
import com.alneren.RawDataCache;
import com.alneren.TableCache;
import com.alneren.TableColumn;
import com.alneren.TableManager;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.io.InputStream;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;

public class SourceSheet extends Source.WithRawData {

    public static final String id = "sheet";

    public String ref;

    @DataBoundConstructor
    public SourceSheet(String ref, String sheet, Boolean hasHeader, Boolean typeDetect, String separator, String passwordId) {
        super(sheet, hasHeader, typeDetect, separator, passwordId);
        this.ref = ref;
    }

    /**
     * Index from the dependency registration in accept, used by read to fetch the resolved
     * referenced table.
     */
    private transient int refIndex;

    @Override
    public void accept(TableManager table) {
        refIndex = table.getDependencies().add(ref);
    }

    @Override
    public void read(TableManager table) throws Exception {
        TableManager refTable = table.getDependencies().getResolved(refIndex, this.ref);
        RawDataCache rawData = refTable.getRawData();
        // With no raw data left, the already-parsed rows of the referenced table are copied
        // instead.
        if (rawData != null) {
            try (InputStream dataStream = rawData.getStream()) {
                convert(dataStream, rawData.getSize(), table, rawData.getFileExt(), rawData.getMimeType(), rawData.getCharset());
            }
        } else {
            // Styles are created before any rows are added.
            table.styles().createStyles(refTable.styles());
            try (TableCache.Reader refTableReader = refTable.getTableCache()) {
                table.setProgressRowCount(refTable.getTableCacheRowCount());
                // Formatting is copied only after the target's columns are initialized, since the
                // target columns do not exist before then.
                table.onColumnsInitialized(() -> initFormatters(refTable, table));
                refTableReader.forEachRow(table::addRow, true);
            }
        }
    }

    // Copies formatting and alignment from the source columns where the target has none of its own
    private void initFormatters(TableManager sourceTable, TableManager targetTable) {
        List<Function<Object,Object>> formatters = sourceTable.formatters();
        List<String> formatStrings = sourceTable.formatStrings();
        // Only columns that have both a formatter and a format string are copied; for example 5
        // formatters and 4 strings copy 4 columns.
        int columnCount = Math.min(formatters.size(), formatStrings.size());
        for (int i = 0; i < columnCount; i++) {
            TableColumn targetColumn = targetTable.getColumn(i);
            // A target formatter equal to Function.identity() counts as unformatted, so formatters
            // the target already has are kept.
            if (targetColumn.formatter.equals(Function.identity())) {
                targetColumn.formatter = formatters.get(i);
                targetColumn.formatString = formatStrings.get(i);
            }
        }
        List<String> columnAlignment = sourceTable.columnAlignment();
        for (int i = 0; i < columnAlignment.size(); i++) {
            TableColumn targetColumn = targetTable.getColumn(i);
            // Alignment is copied only where the target column exists and its alignment is null or
            // empty.
            if (targetColumn != null && StringUtils.isEmpty(targetColumn.alignment)) {
                targetColumn.alignment = columnAlignment.get(i);
            }
        }
    }

    @Extension
    public static class SourceDescriptor extends Descriptor<Source> {
        @Override
        public String getDisplayName() {
            return "Another Sheet";
        }

        public ListBoxModel doFillPasswordIdItems() {
            return PasswordUtils.fillPasswordIdItems();
        }
    }
}
