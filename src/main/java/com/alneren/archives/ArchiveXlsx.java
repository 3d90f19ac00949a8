/*
 * Provides the XLSX spreadsheet archive type, whose opened form builds one worksheet per table
 * reference. Each Sheet registers itself with the table dependencies as a row consumer when it is
 * constructed, receives rows through accept and writes them into a streaming sheet. The workbook,
 * optionally password protected, is created lazily on first need together with every sheet, in
 * reference order. generateData runs once: it raises the first sheet error, writes the workbook to
 * a temporary cache file and leaves that file for getDataStream and getDataSize, which are only
 * usable after it succeeds. close releases the workbook and the file.
 */
package com.alneren.archives;

import com.alneren.ExcelUtils;
import com.alneren.JUnitReport;
import com.alneren.PasswordUtils;
import com.alneren.TableConsumer;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.TableStyles;
import com.alneren.TemporaryFile;

import hudson.Extension;
import hudson.util.Secret;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.kohsuke.stapler.DataBoundConstructor;

public class ArchiveXlsx extends Archive {

    public static final String id = "xlsx";

    @DataBoundConstructor
    public ArchiveXlsx(String name, String filename, String passwordId, List<Object> refs) {
        super(name, filename, passwordId, refs);
    }

    @Extension
    public static class Descriptor extends ArchiveDescriptor {

        @Override
        public String getDisplayName() {
            return "XLSX Spreadsheet";
        }
    }

    @Override
    public ArchiveManager open(TableDependencyManager dependencies,
        Map<String,String> variables,
        JUnitReport report) throws Exception {
        return new WorkbookBuilder(this, dependencies, variables, report, this.refs);
    }

    private static class WorkbookBuilder extends ArchiveManager {

        private final List<Sheet> sheets = new ArrayList<>();
        private ExcelUtils.Workbook workbook;
        /**
         * Set on the first generateData call, so a failed generation is not retried.
         */
        private boolean cached;
        private TemporaryFile cacheFile;

        public WorkbookBuilder(Archive parent,
            TableDependencyManager dependencies,
            Map<String,String> variables,
            JUnitReport report,
            List<Object> refs) {
            super(parent, dependencies, variables, report);
            for (Object ref :  refs)
                this.sheets.add(new Sheet(ref));
        }

        @Override
        public String getMimeType() {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }

        @Override
        public String getFileExt() {
            return "xlsx";
        }

        @Override
        public InputStream getDataStream() throws IOException {
            return this.cacheFile.toInputStream();
        }

        @Override
        public long getDataSize() throws IOException {
            return this.cacheFile.size();
        }

        @Override
        public void generateData() throws IOException {
            // Any error is reported and swallowed inside, so a failed or empty build, and every
            // later call after it, ends in the IOException below.
            if (!this.cached) {
                this.cached = true;
                try (Closeable timer = this.report.measureTimeElapsed()) {
                    // Runs before the workbook is written, so a failed lookup or a recorded sheet
                    // error stops generation.
                    for (Sheet sheet : this.sheets)
                        sheet.checkForErrors();
                    // Creates the workbook here if no rows ever arrived; an empty workbook
                    // produces no cache file.
                    if (!getWorkbook().isEmpty()) {
                        this.cacheFile = new TemporaryFile(".cache");
                        try (OutputStream stream = this.cacheFile.toOutputStream()) {
                            this.workbook.write(stream);
                        }
                    }
                }
                catch (Exception e) {
                    this.report.reportError(e);
                }
            }
            if (this.cacheFile == null)
                throw new IOException("Archive could not be generated");
        }

        @Override
        public void close() {
            // The finally block still releases the cache file when closing the workbook throws.
            try {
                if (this.workbook != null)
                    this.workbook.close();
            }
            finally {
                if (this.cacheFile != null)
                    this.cacheFile.close();
            }
        }

        private ExcelUtils.Workbook getWorkbook() {
            // The field is assigned before the loop because Sheet.create reads it directly to add
            // its sheet.
            if (this.workbook == null) {
                Secret password = PasswordUtils.getPassword(this.parent.passwordId);
                this.workbook = ExcelUtils.createXlsxWorkbook(password);
                for (Sheet sheet : this.sheets)
                    sheet.create();
            }
            return this.workbook;
        }

        private class Sheet implements TableConsumer {

            private final Object ref;
            private final int refIndex;
            private TableManager refTable;
            private SXSSFSheet sheet;
            private TableConsumer rowConsumer;

            /**
             * Only the first error is kept, and checkForErrors later rethrows it.
             */
            private Exception buildError;

            public Sheet(Object ref) {
                this.ref = ref;
                // The index returned here is how this sheet later looks up its resolved table.
                this.refIndex = dependencies.add(ref, this);
            }

            public void create() {
                try (Closeable timer = report.measureTimeElapsed()) {
                    // A lookup failure goes to handleError and leaves the table and sheet null.
                    this.refTable = dependencies.getResolved(this.refIndex, this.ref, false);
                    this.sheet = workbook.createSheet(this.refTable.sheetName);
                }
                catch (Exception e) {
                    handleError(e);
                }
            }

            @Override
            public void accept(List<Object> row) throws IOException {
                try (Closeable timer = report.measureTimeElapsed()) {
                    // getWorkbook may create this very sheet and, if that fails, install the
                    // row-dropping consumer, so the field is checked again before a real consumer
                    // is built.
                    if (this.rowConsumer == null) {
                        ExcelUtils.Workbook workbook = getWorkbook();
                        if (this.rowConsumer == null) {
                            List<String> formatStrings = this.refTable.formatStrings();
                            TableStyles styles = this.refTable.styles();
                            // Errors raised while content is written go to handleError as well.
                            this.rowConsumer = workbook.addSheetContent(this.sheet, formatStrings, styles, this::handleError);
                        }
                    }
                    this.rowConsumer.accept(row);
                }
                catch (Exception e) {
                    handleError(e);
                }
            }

            @Override
            public void close() throws IOException {
                try {
                    // A sheet that never received a row has no consumer and nothing to close.
                    if (this.rowConsumer != null)
                        this.rowConsumer.close();
                }
                catch (Exception e) {
                    handleError(e);
                }
            }

            public void checkForErrors() throws Exception {
                // Any failure of the table lookup is thrown here, ahead of the recorded build
                // error.
                dependencies.getResolved(this.refIndex, ref);
                if (this.buildError != null)
                    throw this.buildError;
            }

            /**
             * Later rows go to a consumer that ignores them, so one failure does not cause a
             * stream of further errors for the same sheet.
             */
            private void handleError(Exception e) {
                if (this.buildError == null)
                    this.buildError = e;
                this.rowConsumer = new TableConsumer() {
                    @Override
                    public void accept(List<Object> row) throws IOException {
                        // do nothing
                    }
                };
            }
        }
    }
}
