/*
 * Writes rows of Java values into streamed XLSX workbooks and reads rows back from one sheet of an
 * XLS or XLSX file, exchanging rows through TableConsumer. A Workbook wraps an SXSSF workbook
 * holding one row in memory; each sheet's consumer takes its first row as header and styles later
 * cells through a StyleManager that caches one style per color and format pair, encrypting only at
 * write time when a password is set. Reading resolves passwords, parses the range text into a
 * CellRange, then parses the sheet twice: once for its width, then feeding cells to a RowBuilder
 * that fills gaps and emits rows.
 */
package com.alneren;

import com.alneren.compiler.ValueException;

import hudson.util.Secret;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.eventusermodel.AbortableHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.HSSFUserException;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.RKRecord;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.InvalidOperationException;
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.SheetUtil;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Exposes various Excel spreadsheet features in a user friendly way.
 */
public class ExcelUtils {

    //
    // Excel workbook creation API:
    //

    /**
     * Creates an Excel workbook object that can be converted to XLSX format.
     * <p/>
     * Note that the workbook will be backed by a temporary file, so it should always be closed.
     * @param password The optional password to require to open the resulting workbook.
     */
    public static Workbook createXlsxWorkbook(Secret password) {
        // A null password yields a plain streaming workbook; any other value yields one that
        // applies the password only when write is called.
        return new Workbook(password);
    }

    /**
     * Owns one SXSSF workbook plus a StyleManager and header style shared by every sheet created
     * through it; callers create a sheet, fill it through the consumer from addSheetContent,
     * write, and then close to dispose of the temporary files behind flushed rows.
     */
    public static class Workbook implements AutoCloseable {
        private final SXSSFWorkbook workbook;
        private final StyleManager styleManager;
        private final CellStyle headerStyle;
        /**
         * Widths, in 1/256-character units, of the header row most recently written to any sheet
         * of this workbook; autoSizeColumns uses them as a per-column lower bound.
         */
        private int[] headerWidths;

        private Workbook(Secret password) {
            boolean encrypted = password != null;
            // A row access window of 1 keeps only the newest row in memory; each earlier row is
            // flushed to a temporary file as soon as the next one is created, so nothing here can
            // revisit a previous row.
            workbook = encrypted ? new EncryptedSXSSFWorkbook(password, 1) : new SXSSFWorkbook(1);
            // Flushed rows go to the temporary files in compressed form, trading CPU time for disk
            // space on large sheets.
            workbook.setCompressTempFiles(true);
            styleManager = new StyleManager(workbook);
            // Built once so that every header cell of every sheet reuses a single workbook style.
            headerStyle = createHeaderStyle(workbook);
        }

        public SXSSFSheet createSheet(String sheetName) {
            return workbook.createSheet(sheetName);
        }

        /**
         * Each accepted list becomes one sheet row: the first is the header, later ones are data
         * styled from formatStrings (one per column, null meaning none) and tableStyles. A
         * RuntimeException while writing a row goes to errorHandler once and every later row of
         * the sheet is dropped; close then sizes the columns.
         */
        public TableConsumer addSheetContent(SXSSFSheet sheet, List<String> formatStrings, TableStyles tableStyles, Consumer<Exception> errorHandler) {

            // Create quality of life features on the sheet:
            sheet.createFreezePane(0, 1);
            // Widths must be measured while rows are still in memory, because the one-row window
            // flushes them almost at once; tracking all columns makes SXSSF record widths as rows
            // pass through.
            sheet.trackAllColumnsForAutoSizing();

            return new TableConsumer() {

                // Set on the first failure; it silences further rows and keeps close from
                // reporting a second error for the same sheet.
                private boolean sheetFailed = false;

                @Override
                public void accept(List<Object> srcRow) {
                    if (sheetFailed) {
                        return;
                    }
                    try {
                        // Create the dst row, src cell, and dst cell objects:
                        int rowNum = sheet.getLastRowNum() + 1;
                        // Row numbers count the header as row 0, so data rows start at 1 and row
                        // 100 below is the hundredth data row.
                        SXSSFRow dstRow = sheet.createRow(rowNum);
                        // Column formats and the color lookup live in the workbook-wide
                        // StyleManager and are reset when a sheet writes its header, so styling
                        // follows whichever sheet most recently wrote its header row.
                        if (rowNum == 0) styleManager.prepareSheet(formatStrings, tableStyles);
                        // Must run before any getCellStyle call for this row, since the color
                        // lookup answers for the prepared row.
                        styleManager.prepareRow(rowNum);
                        for (int colNum = 0; colNum < srcRow.size(); colNum++) {
                            Object srcCell = srcRow.get(colNum);
                            SXSSFCell dstCell = dstRow.createCell(colNum);

                            // Set the style for the given cell:
                            if (rowNum == 0) {
                                // Header cells use the shared bold, centred style, ignoring column
                                // formats and table colors.
                                dstCell.setCellStyle(headerStyle);
                            } else {
                                // A null style leaves the cell with the workbook default.
                                dstCell.setCellStyle(styleManager.getCellStyle(srcCell, colNum));
                            }

                            // Set the given cell's value:
                            if (srcCell instanceof Number) {
                                // All numbers are stored as doubles, so integers above 2^53 are
                                // rounded, e.g. 9007199254740993 is stored as 9007199254740992.
                                dstCell.setCellValue(((Number) srcCell).doubleValue());
                            } else if (srcCell instanceof Boolean) {
                                dstCell.setCellValue((boolean) srcCell);
                            } else if (srcCell instanceof String) {
                                dstCell.setCellValue((String) srcCell);
                            } else if (srcCell instanceof Exception) {
                                // Exceptions are matched by their exact class, so a subclass of a
                                // mapped type, or any other exception, falls back to #VALUE!. A
                                // value of none of these types sets nothing, leaving the cell
                                // blank but styled.
                                Byte errorCode = ERROR_MAP.get(srcCell.getClass());
                                if (errorCode == null) errorCode = FormulaError.VALUE.getCode();
                                dstCell.setCellErrorValue(errorCode);
                            }
                        }

                        // Do some quality-of-life things after the first row is written:
                        if (rowNum == 0) {
                            // getLastCellNum is one past the last cell index, so a three-column
                            // header gives a filter over columns 0 to 2 of row 0.
                            sheet.setAutoFilter(new CellRangeAddress(0, 0, 0, dstRow.getLastCellNum() - 1));
                            // Header widths are captured now because the header row is flushed as
                            // soon as row 1 is created.
                            headerWidths = calcHeaderWidths(workbook, dstRow);
                        }
                        // After 100 data rows the columns are sized from the rows measured so far
                        // and tracking stops, so later rows cost no width measurement; for such
                        // sheets close finds no tracked columns and keeps these widths.
                        if (rowNum == 100) {
                            autoSizeColumns(sheet);
                            sheet.untrackAllColumnsForAutoSizing();
                        }
                    } catch (RuntimeException e) {
                        // Only RuntimeExceptions are caught here; errors such as OutOfMemoryError
                        // propagate to the caller of accept.
                        sheetFailed = true;
                        errorHandler.accept(e);
                    }
                }

                @Override
                public void close() {
                    try {
                        // Sizes columns from all rows for sheets of up to 100 data rows; longer
                        // sheets were already sized at row 100.
                        autoSizeColumns(sheet);
                    } catch (RuntimeException e) {
                        // A sizing failure is reported only if the sheet has not already reported
                        // one.
                        if (!sheetFailed) errorHandler.accept(e);
                    }
                }
            };
        }

        /**
         * Counts sheets, not rows: a sheet created without any rows still makes the workbook
         * non-empty.
         */
        public boolean isEmpty() {
            return workbook.getNumberOfSheets() == 0;
        }

        /**
         * Must be called before close, since close disposes the temporary files holding flushed
         * rows; for a password-protected workbook this runs the encrypting override.
         */
        public void write(OutputStream stream) throws Exception {
            workbook.write(stream);
        }

        @Override
        public void close() {
            // Deletes the temporary files that back the flushed rows.
            workbook.dispose();
        }

        private static CellStyle createHeaderStyle(SXSSFWorkbook workbook) {
            CellStyle style = workbook.createCellStyle();
            Font font = workbook.createFont();
            font.setBold(true);
            style.setFont(font);
            style.setAlignment(HorizontalAlignment.CENTER);
            return style;
        }

        /**
         * Returns one width per header cell in the 1/256-character units of setColumnWidth:
         * SheetUtil measures the text in characters, four are added, and the cast binds before the
         * multiply, so a measured 7.6 becomes 11.6, then 11, then 2816.
         */
        private static int[] calcHeaderWidths(SXSSFWorkbook workbook, SXSSFRow headerRow) {
            int defaultCharWidth = SheetUtil.getDefaultCharWidth(workbook);
            // A method reference turns the row's cell iterator into an Iterable so that it can be
            // streamed.
            Iterable<Cell> headerCells = headerRow::allCellsIterator;
            return StreamSupport.stream(headerCells.spliterator(), false)
                    .mapToInt(cell -> {
                        double width = SheetUtil.getCellWidth(cell, defaultCharWidth, null, false);
                        width += 4;
                        return (int) width * 256;
                    }).toArray();
        }

        /**
         * For every column still tracked, autosizes from the measured rows, then raises the width
         * to at least that column's header width and at least the fixed floor; columns past the
         * end of the header get only the floor.
         */
        private void autoSizeColumns(SXSSFSheet sheet) {
            // In the same 1/256-character units as setColumnWidth.
            final int minColWidth = 2323;
            for (int colNum : sheet.getTrackedColumnsForAutoSizing()) {
                sheet.autoSizeColumn(colNum);
                int colWidth = sheet.getColumnWidth(colNum);
                if (headerWidths != null && colNum < headerWidths.length) {
                    colWidth = Math.max(colWidth, headerWidths[colNum]);
                }
                sheet.setColumnWidth(colNum, Math.max(colWidth, minColWidth));
            }
        }

        /**
         * Caches workbook cell styles by a pair of color id and format id, so each distinct
         * combination creates one style instead of one per cell. Ids are list indexes, with 0 in
         * both lists meaning no color and no format.
         */
        private static class StyleManager {

            private static final IndexedColorMap INDEXED_COLOR_MAP = new DefaultIndexedColorMap();

            private final SXSSFWorkbook workbook;
            private final DataFormat dataFormat;
            /**
             * Indexed by color id; slot 0 has no colors.
             */
            private final List<ColorInstance> colorInstances;
            /**
             * Maps a style's CSS text to its color id, so identical CSS text reuses one
             * ColorInstance.
             */
            private final Map<String, Integer> colorMap;
            /**
             * POI data format indexes, indexed by format id; slot 0 is a placeholder.
             */
            private final List<Short> formatInstances;
            /**
             * Maps a format string to its format id; equal strings share one id.
             */
            private final Map<String, Integer> formatMap;
            /**
             * Format id for each column of the current sheet, set by prepareSheet.
             */
            private int[] columnFormats;
            private TableStyles.Lookup<Integer> colorLookup;

            public StyleManager(SXSSFWorkbook workbook) {
                this.workbook = workbook;
                dataFormat = workbook.createDataFormat();
                colorInstances = new ArrayList<>();
                colorMap = new HashMap<>();
                formatInstances = new ArrayList<>();
                formatMap = new HashMap<>();

                // Add default (i.e. no style) instances:
                colorInstances.add(new ColorInstance(null, null));
                // The placeholder -1 is never applied, because getFormatVariant skips
                // setDataFormat for format id 0.
                formatInstances.add((short) -1);

                // Add the date/time formats, so that their ids follow their ordinals:
                for (ExcelDateTime.Format format : ExcelDateTime.Format.values()) {
                    // Registering these first, in ordinal order, gives the format with ordinal k
                    // the id k+1, which getCellStyle relies on; a caller format string equal to
                    // one of them reuses that id.
                    formatStringToFormatId(format.toString());
                }
            }

            public void prepareSheet(List<String> formatStrings, TableStyles tableStyles) {
                // A null format string maps to 0. The array has one entry per format string, so a
                // data row with more cells than that throws an index error in getCellStyle, which
                // accept reports before dropping the rest of the sheet.
                columnFormats = formatStrings.stream().mapToInt(this::formatStringToFormatId).toArray();
                // Each table style is turned into a color id by tableStyleToColorId, which
                // registers any new colors on the way.
                colorLookup = tableStyles.createLookup(this::tableStyleToColorId, true);
                colorLookup.setMaxColumns(formatStrings.size());
            }

            public void prepareRow(int rowNum) {
                colorLookup.prepareRow(rowNum);
            }

            /**
             * Resolves the style of one data cell: the color id comes from the row set by
             * prepareRow, 0 if none, and the format id from the column; e.g. color 2 with format 0
             * returns the unformatted variant of the second registered color.
             */
            public CellStyle getCellStyle(Object cellValue, int column) {
                int colorId = colorLookup.valueForColumn(column, 0);
                int formatId = columnFormats[column];
                // An explicit column format wins; only unformatted columns fall back to a
                // date/time value's own format.
                if (formatId == 0 && (cellValue instanceof ExcelDateTime)) {
                    ExcelDateTime.Format format = ((ExcelDateTime) cellValue).getFormat();
                    formatId = format.ordinal() + 1; // add 1 to skip the default (no format) instance
                }
                if (colorId == 0 && formatId == 0) return null; // no style required here
                ColorInstance colorInstance = colorInstances.get(colorId);
                return colorInstance.getFormatVariant(formatId);
            }

            /**
             * Returns the id for a format string, registering it on first sight with the next free
             * id: with n date/time formats registered by the constructor, the first new string
             * gets id n+1, and a repeated string gets the same id again.
             */
            private int formatStringToFormatId(String formatString) {
                if (formatString == null) return 0;
                Integer formatId = formatMap.get(formatString);
                if (formatId == null) {
                    formatId = formatInstances.size();
                    formatMap.put(formatString, formatId);
                    formatInstances.add(dataFormat.getFormat(formatString));
                }
                return formatId;
            }

            /**
             * Styles with neither a background nor a text color map to 0 and are not cached, so
             * their CSS is parsed again each time. Different CSS text with the same colors gets
             * separate ids and therefore separate workbook styles.
             */
            private int tableStyleToColorId(TableStyles.Instance style) {
                String css = style.getCss();
                Integer colorId = colorMap.get(css);
                if (colorId == null) {
                    byte[] bg = style.getCssColor("background");
                    byte[] fg = style.getCssColor("color");
                    if (bg == null && fg == null) return 0;
                    colorId = colorInstances.size();
                    colorMap.put(css, colorId);
                    colorInstances.add(new ColorInstance(bg, fg));
                }
                return colorId;
            }

            /**
             * Non-static so it can reach the enclosing workbook and formatInstances. Holds one
             * color pair and lazily builds one workbook style per format id, all sharing one font.
             */
            private class ColorInstance {

                private final XSSFColor bgColor;
                private final XSSFColor fgColor;
                /**
                 * Indexed by format id; a null entry has not been built yet.
                 */
                private final List<XSSFCellStyle> formatVariants;
                /**
                 * Created on first use and shared by every variant of this color pair.
                 */
                private XSSFFont font;

                public ColorInstance(byte[] bg, byte[] fg) {
                    bgColor = (bg != null) ? new XSSFColor(bg, INDEXED_COLOR_MAP) : null;
                    fgColor = (fg != null) ? new XSSFColor(fg, INDEXED_COLOR_MAP) : null;
                    formatVariants = new ArrayList<>();
                    // Starts with four empty slots; getFormatVariant grows the list for higher
                    // format ids.
                    for (int i = 0; i < 4; i++) {
                        formatVariants.add(null);
                    }
                }

                public CellStyle getFormatVariant(int formatId) {
                    // Pads with nulls until index formatId exists, e.g. format id 6 on a four-slot
                    // list adds three slots.
                    while (formatId >= formatVariants.size()) {
                        formatVariants.add(null);
                    }
                    XSSFCellStyle style = formatVariants.get(formatId);
                    if (style == null) {
                        style = (XSSFCellStyle) workbook.createCellStyle();
                        // Format id 0 means no number format, so the default is kept.
                        if (0 != formatId) {
                            style.setDataFormat(formatInstances.get(formatId));
                        }
                        // Excel shows a solid pattern fill in its foreground color, so the CSS
                        // background becomes the fill foreground.
                        if (bgColor != null) {
                            style.setFillForegroundColor(bgColor);
                            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                        }
                        if (fgColor != null) {
                            // Only the color is set, so other font attributes stay at the workbook
                            // defaults.
                            if (font == null) {
                                font = (XSSFFont) workbook.createFont();
                                font.setColor(fgColor);
                            }
                            style.setFont(font);
                        }
                        formatVariants.set(formatId, style);
                    }
                    return style;
                }

            }

        }

        /**
         * Writes a password-protected XLSX: the ordinary package is written to a temporary file,
         * reopened, encrypted with agile encryption into an OLE2 file system, and that container
         * is what reaches the caller's stream.
         */
        private static class EncryptedSXSSFWorkbook extends SXSSFWorkbook {

            private final Secret password;

            public EncryptedSXSSFWorkbook(Secret password, int rowAccessWindowSize) {
                super(rowAccessWindowSize);
                this.password = password;
            }

            @Override
            public void write(OutputStream stream) throws IOException {
                try (TemporaryFile unencryptedFile = new TemporaryFile(".xlsx")) {
                    try (OutputStream unencryptedStream = new BufferedOutputStream(unencryptedFile.toOutputStream())) {
                        // Closing this inner stream first completes the unencrypted file before
                        // OPCPackage opens it.
                        super.write(unencryptedStream);
                    }
                    try (OPCPackage opcPackage = OPCPackage.open(unencryptedFile.toFile(), PackageAccess.READ_WRITE)) {
                        Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
                        // Sets the password from which the encryption keys are derived.
                        encryptor.confirmPassword(password.getPlainText());
                        try (POIFSFileSystem poiFileSystem = new POIFSFileSystem()) {
                            // The data stream must be closed before writeFilesystem, because
                            // closing it writes the encrypted package into the file system.
                            try (OutputStream outputStream = encryptor.getDataStream(poiFileSystem)) {
                                opcPackage.save(outputStream);
                            }
                            poiFileSystem.writeFilesystem(stream);
                        }
                    } catch (InvalidFormatException | GeneralSecurityException e) {
                        // Wrapped so the override keeps the IOException-only signature of write.
                        throw new IOException(e);
                    }
                }
            }

        }

        /**
         * Maps each ValueException subclass to its Excel error code for writing; lookups use the
         * exact class of the value.
         */
        private static final Map<Class<?>, Byte> ERROR_MAP;
        static {
            ERROR_MAP = new HashMap<>();

            // Original type -> Xls type:
            ERROR_MAP.put(ValueException.DivByZeroException.class, FormulaError.DIV0.getCode());
            ERROR_MAP.put(ValueException.InvalidNumberException.class, FormulaError.NUM.getCode());
            ERROR_MAP.put(ValueException.InvalidReferenceException.class, FormulaError.REF.getCode());
            ERROR_MAP.put(ValueException.NotAvailableException.class, FormulaError.NA.getCode());
            ERROR_MAP.put(ValueException.NullRangeException.class, FormulaError.NULL.getCode());
            ERROR_MAP.put(ValueException.UnknownNameException.class, FormulaError.NAME.getCode());
            ERROR_MAP.put(ValueException.UnexpectedValueException.class, FormulaError.VALUE.getCode());
        }

    }

    //
    // Excel workbook reading API:
    //

    public static void readFromXls(Path path, TableConsumer rows, String cellRange, boolean hasHeader, Secret password) throws Exception {
        // Without a password an encrypted file surfaces as EncryptedDocumentException and is
        // reported as an IllegalArgumentException.
        if (password == null) {
            try {
                readFromXls(path, rows, cellRange, hasHeader);
            } catch (EncryptedDocumentException e) {
                throw new IllegalArgumentException("Spreadsheet is password protected");
            }
        } else {
            // POI keeps this password per thread, so it applies only to reads on this thread; the
            // finally block clears it so later reads on the thread do not reuse it.
            Biff8EncryptionKey.setCurrentUserPassword(password.getPlainText());
            try {
                readFromXls(path, rows, cellRange, hasHeader);
            } catch (EncryptedDocumentException e) {
                // With a password set, POI reports a wrong one as EncryptedDocumentException.
                throw new IllegalArgumentException("Supplied password is incorrect");
            } finally {
                Biff8EncryptionKey.setCurrentUserPassword(null);
            }
        }
    }

    /**
     * The existence check runs before POIFSFileSystem so a missing file gives
     * FileNotFoundException with its path.
     */
    private static void readFromXls(Path path, TableConsumer rows, String cellRange, boolean hasHeader) throws Exception {
        if (!Files.exists(path)) throw new FileNotFoundException(path.toString());
        try {
            try (POIFSFileSystem fileSystem = new POIFSFileSystem(path.toFile())) {
                XlsReader reader = new XlsReader(fileSystem);
                reader.readSheet(CellRange.create(cellRange), hasHeader, rows);
            }
        } catch (InvalidOperationException e) {
            // POI wraps some failures in InvalidOperationException; the cause is rethrown when it
            // is an Exception so callers see the underlying error.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * Without a password, an OLE2 container is rejected with OLE2NotOfficeXmlFileException and
     * reported as a protected spreadsheet.
     */
    public static void readFromXlsx(Path path, TableConsumer rows, String cellRange, boolean hasHeader, Secret password) throws Exception {
        // Note: XLSX files protected by a password are stored in an OLE2 container, not an OPC package,
        // so POI cannot open them directly.
        // As a work-around, we decrypt such files to a temporary file whenever a password is specified,
        // and let POI read the decrypted file.
        if (password == null) {
            try {
                readFromXlsx(path, rows, cellRange, hasHeader);
            } catch (OLE2NotOfficeXmlFileException e) {
                throw new IllegalArgumentException("Spreadsheet is password protected");
            }
        } else {
            // The decrypted copy exists only inside this block, so the read must finish within it.
            try (TemporaryFile decryptedFile = new TemporaryFile()) {
                try (POIFSFileSystem poiFileSystem = new POIFSFileSystem(path.toFile())) {
                    // EncryptionInfo reads the encryption header stored in the OLE2 container.
                    Decryptor decryptor = new EncryptionInfo(poiFileSystem).getDecryptor();
                    if (decryptor.verifyPassword(password.getPlainText())) {
                        try (InputStream stream = decryptor.getDataStream(poiFileSystem)) {
                            decryptedFile.copyFromStream(stream);
                            // From here the read uses the decrypted copy instead of the caller's
                            // file.
                            path = decryptedFile.toPath();
                        }
                    } else {
                        // Not an OfficeXmlFileException, so it escapes the catch below to the
                        // caller.
                        throw new IllegalArgumentException("Supplied password is incorrect");
                    }
                } catch (OfficeXmlFileException e) {
                    // not protected -- we should be able to read it now
                }

                // path is the decrypted copy for protected files, or the original file when it was
                // not an OLE2 container.
                readFromXlsx(path, rows, cellRange, hasHeader);
            }
        }
    }

    /**
     * Opens the package read-only; exception unwrapping matches readFromXls.
     */
    private static void readFromXlsx(Path path, TableConsumer rows, String cellRange, boolean hasHeader) throws Exception {
        try {
            try (OPCPackage pkg = OPCPackage.open(path.toFile(), PackageAccess.READ)) {
                XlsxReader reader = new XlsxReader(pkg);
                reader.readSheet(CellRange.create(cellRange), hasHeader, rows);
            }
        } catch (InvalidOperationException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * Inclusive bounds of the area to read. A null sheetName means the first sheet, a negative
     * firstRow means no start row was given, and Integer.MAX_VALUE in lastRow or lastCol means
     * open-ended.
     */
    private static class CellRange {
        public final String sheetName;
        public final int firstRow;
        public final int firstCol;
        public final int lastRow;
        public final int lastCol;

        //
        // Constructors:
        //

        public static CellRange create (String cellRange) {

            // Handle cell range formatting:
            if (cellRange == null) {
                // Null means the whole of the first sheet.
                cellRange = "!";
            } else if (!cellRange.contains("!")) {
                if (cellRange.contains(":")) {
                    // Text with a colon but no sheet separator is an area on the first sheet, e.g.
                    // A2:C10 becomes !A2:C10.
                    cellRange = "!" + cellRange;
                } else {
                    // Any other text without a separator is a sheet name, e.g. Data becomes Data!,
                    // so a bare B3 is read as a sheet named B3.
                    cellRange = cellRange + "!";
                }
            }

            // Parse the given cell range:
            AreaReference areaRef = new AreaReference(cellRange, SpreadsheetVersion.EXCEL2007);
            CellReference firstCell = areaRef.getFirstCell();
            String sheetName = firstCell.getSheetName();
            int firstRow = firstCell.getRow();
            int firstCol = firstCell.getCol();
            // A single cell gives only the start corner: Data!B3 reads from row 2, column 1 to the
            // end of the sheet, since the constructor turns the -1 bounds into open ends.
            if (areaRef.isSingleCell()) return new CellRange(sheetName, firstRow, firstCol, -1, -1);
            CellReference lastCell = areaRef.getLastCell();
            int lastRow = lastCell.getRow();
            int lastCol = lastCell.getCol();

            return new CellRange(sheetName, firstRow, firstCol, lastRow, lastCol);
        }

        public CellRange(String sheetName, int firstRow, int firstCol, int lastRow, int lastCol) {
            // An empty sheet name means no sheet was given.
            this.sheetName = StringUtils.isEmpty(sheetName) ? null : sheetName;
            this.firstRow = firstRow;
            // A missing start column becomes column 0, while firstRow is kept as given so that a
            // negative value still signals no start row.
            this.firstCol = (firstCol >= 0) ? firstCol : 0;
            this.lastRow = (lastRow >= 0) ? lastRow : Integer.MAX_VALUE;
            this.lastCol = (lastCol >= 0) ? lastCol : Integer.MAX_VALUE;
        }

        //
        // Attributes:
        //

        public CellRange withWidth(int sheetWidth) {
            // Bounds an open last column by the sheet width, but never below firstCol so the width
            // stays at least 1: firstCol 2 with sheet width 5 gives lastCol 4, and an empty sheet
            // of width 0 gives lastCol 2.
            int adjustedLastCol = (lastCol < Integer.MAX_VALUE) ? lastCol : Math.max(sheetWidth - 1, firstCol);
            return new CellRange(sheetName, firstRow, firstCol, lastRow, adjustedLastCol);
        }

        /**
         * Counts both end columns; meaningful only once lastCol is bounded.
         */
        public int getWidth() {
            return lastCol - firstCol + 1;
        }

        //
        // Public methods:
        //

        public boolean isInRange(int rowNum, int colNum) {
            // A negative firstRow admits every row.
            return rowNum >= firstRow && rowNum <= lastRow && colNum >= firstCol && colNum <= lastCol;
        }

    }

    /**
     * Turns cell-by-cell events into whole rows for the consumer. Cells must arrive in row-major
     * order; skipped columns inside a row become nulls, skipped rows become empty lists, and only
     * the current row is buffered. It must be closed after the last cell so the final row and any
     * trailing rows are emitted.
     */
    private static class RowBuilder implements Closeable {

        private final TableConsumer rows;
        private final CellRange cellRange;
        /**
         * True until the header row has been emitted.
         */
        private boolean lookingForHeader;
        private List<Object> currentRowData;
        /**
         * Number of the next row to emit; while a row is being built it equals that row's number.
         */
        private int expectedRowNum;
        /**
         * Absolute column index the next cell has when no column is skipped.
         */
        private int expectedColNum;

        public RowBuilder(TableConsumer rows, CellRange cellRange, boolean hasHeader) throws IOException {
            this.rows = rows;
            this.cellRange = cellRange;
            this.lookingForHeader = hasHeader;
            // A missing start row, given as a negative value, starts counting at row 0.
            this.expectedRowNum = Math.max(cellRange.firstRow, 0);

            // Output default header row if one was not given:
            if (!hasHeader) {
                // Without a header the range's column letters become the header, e.g. columns 1 to
                // 3 give B, C, D; this needs a bounded lastCol, which withWidth provides.
                rows.accept(IntStream.rangeClosed(cellRange.firstCol, cellRange.lastCol)
                        .mapToObj(CellReference::convertNumToColString).collect(Collectors.toList()));
            }
        }

        @Override
        public void close() {
            // Flushes the pending row, then, for a range with a fixed last row, emits empty rows
            // up to and including it: lastRow 9 with row 7 expected next emits rows 7, 8 and 9
            // through initRow(10).
            if (currentRowData != null) flushRow(expectedRowNum);
            if (cellRange.lastRow < Integer.MAX_VALUE && expectedRowNum <= cellRange.lastRow) initRow(cellRange.lastRow + 1);
        }

        /**
         * Prepares to build row rowNum: emits a header first if one is still due, then one empty
         * row per skipped row number, then starts an empty buffer.
         */
        private void initRow(int rowNum) {
            try {

                // If we're still looking for the header row:
                if (lookingForHeader) {
                    if (cellRange.firstRow < 0) {
                        // no start row given -- the first row found becomes the header
                        expectedRowNum = rowNum;
                    } else if (expectedRowNum < rowNum) {
                        // the first row of the specified cellRange is empty -- output an empty header
                        rows.accept(padHeaderRow(new ArrayList<>()));
                        // E.g. firstRow 2 with a header and the first cell in row 5: an empty,
                        // padded header is emitted for row 2, then the loop below emits rows 3 and
                        // 4 as empty lists.
                        expectedRowNum++;
                        lookingForHeader = false;
                    }
                }

                // Fill in missed rows as "empty" rows:
                while (expectedRowNum < rowNum) {
                    // Gap rows are not padded to the range width.
                    rows.accept(Collections.emptyList());
                    expectedRowNum++;
                }

                // Initialize buffers:
                currentRowData = new ArrayList<>(cellRange.getWidth());
                expectedColNum = cellRange.firstCol;

            } catch (IOException e) {
                // Wrapped because the HSSF and SAX callbacks that drive this class cannot throw
                // checked exceptions.
                throw new RuntimeException(e);
            }
        }

        /**
         * Emits the buffered row, padding it with nulls to the full width only when it is the
         * header, and moves the expected row past it.
         */
        private void flushRow(int rowNum) {
            try {
                if (lookingForHeader) {
                    padHeaderRow(currentRowData);
                    lookingForHeader = false;
                }
                rows.accept(currentRowData);
                currentRowData = null;
                expectedRowNum = rowNum + 1;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private List<Object> padHeaderRow(List<Object> rowData) {
            while (rowData.size() < cellRange.getWidth()) {
                rowData.add(null);
            }
            return rowData;
        }

        /**
         * Ignores cells outside the range. A cell in a later row than the buffered one flushes
         * that row first, and gaps before the cell's column become nulls: with firstCol 0, cells
         * in columns 0 and 3 give [v0, null, null, v3].
         */
        public void addCellValue(int rowNum, int colNum, Object value) {
            if (cellRange.isInRange(rowNum, colNum)) {
                if (currentRowData != null && rowNum > expectedRowNum) {
                    // a new row has started -- flush the previous one
                    flushRow(expectedRowNum);
                }
                // The buffer is null at the start and after every flush.
                if (currentRowData == null) {
                    initRow(rowNum);
                }

                // Fill in missing columns, if any:
                while (expectedColNum < colNum) {
                    currentRowData.add(null);
                    expectedColNum++;
                }

                // Add the cell value to the current row:
                expectedColNum = colNum + 1;
                currentRowData.add(value);
            }
        }

        // This is used when a cell's value arrives after the cell itself
        // (such as when we need to store the string result of a formula).
        public void replaceCellValue(int rowNum, int colNum, Object value) {
            // Only the row still being built can be changed; the index is relative to firstCol,
            // and an index outside the buffered cells is ignored.
            if (rowNum == expectedRowNum && currentRowData != null) {
                int index = colNum - cellRange.firstCol;
                if (index >= 0 && index < currentRowData.size()) {
                    currentRowData.set(index, value);
                }
            }
        }
    }

    /**
     * Reads one sheet of a BIFF8 workbook with the HSSF event API, streaming the Workbook document
     * of the OLE2 file system through a SheetFinder once per pass.
     */
    private static class XlsReader {

        private final POIFSFileSystem fileSystem;

        public XlsReader(POIFSFileSystem fileSystem) {
            this.fileSystem = fileSystem;
        }

        public void readSheet(CellRange cellRange, boolean hasHeader, TableConsumer rows) throws Exception {
            String sheetName = cellRange.sheetName;
            // The width pass parses the sheet once and the read pass parses it again.
            cellRange = cellRange.withWidth(getSheetWidth(sheetName));
            // Closing the listener after parsing flushes the last row and any trailing empty rows.
            try (ReadSheetListener readSheetListener = new ReadSheetListener(rows, cellRange, hasHeader)) {
                parseSheet(sheetName, readSheetListener);
            }
        }

        public int getSheetWidth(String sheetName) throws Exception {
            SheetWidthListener sheetWidthListener = new SheetWidthListener();
            parseSheet(sheetName, sheetWidthListener);
            // One more than the highest column index of any counted cell record, or 0 for a sheet
            // without cells.
            return sheetWidthListener.maximumWidth;
        }

        private void parseSheet(String sheetName, HSSFListener listener) throws Exception {
            // Workbook is the document name under which BIFF8 workbook data is stored in the OLE2
            // container.
            try (InputStream workbook = fileSystem.createDocumentInputStream("Workbook")) {
                SheetFinder sheetFinder = new SheetFinder(sheetName, listener);
                HSSFRequest request = new HSSFRequest();
                request.addListenerForAllRecords(sheetFinder);
                HSSFEventFactory factory = new HSSFEventFactory();
                factory.processEvents(request, workbook);
                // Known only once processing has stopped, since the finder decides while records
                // stream past.
                if (sheetFinder.targetSheetNumber == -1) {
                    String msg = String.format("'%s' not found", sheetName);
                    throw new IllegalArgumentException(msg);
                }
            }
        }

        /**
         * Filters the record stream down to one worksheet. The workbook globals list BoundSheet
         * records before any sheet data, so the target's position is known before worksheet BOF
         * records are counted; the Nth worksheet BOF is taken to start the Nth listed sheet.
         */
        private static class SheetFinder extends AbortableHSSFListener {

            private final HSSFListener childListener;
            private final String targetSheetName;
            /**
             * Position of the matching sheet, or -1 while none has matched.
             */
            private int targetSheetNumber = -1;
            /**
             * Index of the worksheet whose records are currently streaming, -1 before the first.
             */
            private int sheetNumber = -1;
            private int sheetCount = 0;

            public SheetFinder(String sheetName, HSSFListener childListener) {
                this.targetSheetName = sheetName;
                this.childListener = childListener;
            }

            @Override
            public short abortableProcessRecord(org.apache.poi.hssf.record.Record record) throws HSSFUserException {

                // Forward only the records of the target sheet, plus the shared string table:
                switch (record.getSid()) {
                    case BoundSheetRecord.sid: {
                        String sheetName = ((BoundSheetRecord) record).getSheetname();
                        if (targetSheetNumber == -1) {
                            // Note: we accept the _first_ sheet whose name matches the given
                            //       sheet name, regardless of case.
                            if (targetSheetName == null || targetSheetName.equalsIgnoreCase(sheetName)) {
                                // A null target name selects the first listed sheet.
                                targetSheetNumber = sheetCount;
                            }
                        }
                        sheetCount++;
                        break;
                    }
                    case SSTRecord.sid: {
                        // the shared string table is needed by every sheet
                        childListener.processRecord(record);
                        break;
                    }
                    case BOFRecord.sid: {
                        if (((BOFRecord) record).getType() == BOFRecord.TYPE_WORKSHEET) {
                            sheetNumber++;
                            // A non-zero return tells POI to stop: once a worksheet past the
                            // target begins, later sheets are never read, and when no sheet
                            // matched, the first worksheet stops processing at once.
                            if (sheetNumber > targetSheetNumber) return 1;
                        }
                        break;
                    }
                    default: {
                        if (targetSheetNumber == sheetNumber) {
                            childListener.processRecord(record);
                        }
                        break;
                    }
                }
                return 0;
            }

        }

        /**
         * Counts every listed cell record type, including blank records that only carry
         * formatting, so such cells widen the sheet.
         */
        private static class SheetWidthListener implements HSSFListener {

            private int maximumWidth = 0;

            @Override
            public void processRecord(org.apache.poi.hssf.record.Record record) {
                switch (record.getSid()) {
                    case NumberRecord.sid:
                    case LabelRecord.sid:
                    case FormulaRecord.sid:
                    case LabelSSTRecord.sid:
                    case RKRecord.sid:
                    case BoolErrRecord.sid:
                    case BlankRecord.sid: {
                        CellValueRecordInterface cell = (CellValueRecordInterface) record;
                        // A cell in column index 4 makes the width 5.
                        int width = cell.getColumn() + 1;
                        maximumWidth = Math.max(maximumWidth, width);
                        break;
                    }
                }
            }

        }

        /**
         * Converts each cell record of the target sheet into a value for RowBuilder; the SST
         * arrives in the workbook globals before any cell record that refers to it.
         */
        private static class ReadSheetListener extends RowBuilder implements HSSFListener {

            /**
             * Position of the last formula with a string result, whose text arrives in a following
             * StringRecord.
             */
            private int formulaRowNum = -1;
            private int formulaColNum = -1;
            private SSTRecord stringTable;

            public ReadSheetListener(TableConsumer rows, CellRange cellRange, boolean hasHeader) throws IOException {
                super(rows, cellRange, hasHeader);
            }

            @Override
            public void processRecord(org.apache.poi.hssf.record.Record record) {
                switch (record.getSid()) {
                    case SSTRecord.sid: {
                        stringTable = (SSTRecord) record;
                        break;
                    }
                    case NumberRecord.sid: {
                        NumberRecord number = (NumberRecord) record;
                        // The double value is boxed to a Double.
                        addCellValue(number.getRow(), number.getColumn(), number.getValue());
                        break;
                    }
                    case RKRecord.sid: {
                        RKRecord number = (RKRecord) record;
                        // RK records hold numbers in a compact encoding, decoded here to a double.
                        addCellValue(number.getRow(), number.getColumn(), number.getRKNumber());
                        break;
                    }
                    case LabelRecord.sid: {
                        LabelRecord label = (LabelRecord) record;
                        addCellValue(label.getRow(), label.getColumn(), label.getValue());
                        break;
                    }
                    case LabelSSTRecord.sid: {
                        LabelSSTRecord label = (LabelSSTRecord) record;
                        // Shared strings are looked up by their index in the SST.
                        addCellValue(label.getRow(), label.getColumn(), getStringValue(label));
                        break;
                    }
                    case FormulaRecord.sid: {
                        FormulaRecord formula = (FormulaRecord) record;
                        addCellValue(formula.getRow(), formula.getColumn(), getFormulaValue(formula));
                        break;
                    }
                    case StringRecord.sid: {
                        StringRecord formulaString = (StringRecord) record;
                        // Replaces the null placeholder that getFormulaValue returned for that
                        // formula.
                        replaceCellValue(formulaRowNum, formulaColNum, formulaString.getString());
                        break;
                    }
                    case BoolErrRecord.sid: {
                        BoolErrRecord boolErr = (BoolErrRecord) record;
                        addCellValue(boolErr.getRow(), boolErr.getColumn(), getBoolErrValue(boolErr));
                        break;
                    }
                    case BlankRecord.sid: {
                        BlankRecord blank = (BlankRecord) record;
                        // A blank still occupies its column, so it advances the column position
                        // with a null value.
                        addCellValue(blank.getRow(), blank.getColumn(), null);
                        break;
                    }
                }
            }

            /**
             * Booleans become Boolean, error codes map to shared ValueException instances, and an
             * unmapped code gives null.
             */
            private Object getBoolErrValue(BoolErrRecord boolErr) {
                if (boolErr.isBoolean()) {
                    return boolErr.getBooleanValue();
                }
                if (boolErr.isError()) {
                    return ERROR_MAP.get(boolErr.getErrorValue());
                }
                return null;
            }

            private Object getStringValue(LabelSSTRecord label) {
                if (stringTable == null) return null;
                // toString gives the plain text of the rich string; without an SST the value is
                // null.
                return stringTable.getString(label.getSSTIndex()).toString();
            }

            /**
             * Uses the cached result saved in the file; formulas are not recalculated.
             */
            private Object getFormulaValue(FormulaRecord formula) {
                switch (formula.getCachedResultType()) {
                    case 0: { // numeric
                        return formula.getValue();
                    }
                    case 1: { // string -- the value follows in a StringRecord
                        formulaRowNum = formula.getRow();
                        formulaColNum = formula.getColumn();
                        return null;
                    }
                    case 3: { // blank
                        return null;
                    }
                    case 4: { // boolean
                        return formula.getCachedBooleanValue();
                    }
                    case 5: { // error
                        // Cast to byte so the boxed key is a Byte; a boxed int would never equal a
                        // Byte key.
                        return ERROR_MAP.get((byte) formula.getCachedErrorValue());
                    }
                }
                // Any other cached type code gives null.
                return null;
            }

        }

        /**
         * One exception instance per error code, shared by every cell and every read that produces
         * it.
         */
        private static final Map<Byte, Exception> ERROR_MAP;
        static {
            ERROR_MAP = new HashMap<>();

            // Xls error code -> original type:
            ERROR_MAP.put(FormulaError.DIV0.getCode(), new ValueException.DivByZeroException());          // #DIV/0!
            ERROR_MAP.put(FormulaError.NUM.getCode(), new ValueException.InvalidNumberException());       // #NUM!
            ERROR_MAP.put(FormulaError.REF.getCode(), new ValueException.InvalidReferenceException());     // #REF!
            ERROR_MAP.put(FormulaError.NA.getCode(), new ValueException.NotAvailableException());         // #N/A
            ERROR_MAP.put(FormulaError.NULL.getCode(), new ValueException.NullRangeException());           // #NULL!
            ERROR_MAP.put(FormulaError.NAME.getCode(), new ValueException.UnknownNameException());         // #NAME?
            ERROR_MAP.put(FormulaError.VALUE.getCode(), new ValueException.UnexpectedValueException());      // #VALUE!
        }
    }

    /**
     * Reads one sheet of an XLSX package with SAX: the sheet's relationship id is found in the
     * workbook part, then the sheet part is parsed once to measure its width and once to emit
     * rows. Subclassing XSSFReader gives access to its package and workbook part.
     */
    private static class XlsxReader extends XSSFReader {

        /**
         * Namespace of workbook and sheet elements; the next constant is the namespace of the id
         * attribute on sheet entries.
         */
        private static final String NS_SPREADSHEETML =  "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
        private static final String NS_RELATIONSHIPS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

        public XlsxReader(OPCPackage pkg) throws Exception {
            super(pkg);
        }

        /**
         * Builds a fresh shared strings table from the package on each call.
         */
        public ReadOnlySharedStringsTable getStringsTable() throws Exception {
            return new ReadOnlySharedStringsTable(pkg);
        }

        public void readSheet(CellRange cellRange, boolean hasHeader, TableConsumer rows) throws Exception {
            String sheetName = cellRange.sheetName;
            // Without a sheet name, the first sheet listed in the workbook part is read.
            String sheetId = (sheetName != null) ? getSheetId(sheetName) : getSheetId(0);
            cellRange = cellRange.withWidth(getSheetWidth(sheetId));

            try (InputStream sheet = getSheet(sheetId)) {
                // Closed inside the stream's block so the last rows are flushed once parsing ends.
                try (ReadSheetHandler handler = new ReadSheetHandler(this, rows, cellRange, hasHeader)) {
                    XMLReader xmlReader = XMLHelper.newXMLReader();
                    xmlReader.setContentHandler(handler);
                    xmlReader.parse(new InputSource(sheet));
                }
            }
        }

        /**
         * Takes a row's last cell as its rightmost, so a row ending at F3 gives width 6. Rows
         * without cells, or whose last cell has no r attribute, do not count.
         */
        public int getSheetWidth(String sheetId) throws Exception {
            SheetWidthHandler sheetWidthHandler = new SheetWidthHandler();
            try (InputStream sheet = getSheet(sheetId)) {
                XMLReader xmlReader = XMLHelper.newXMLReader();
                xmlReader.setContentHandler(sheetWidthHandler);
                xmlReader.parse(new InputSource(sheet));
            }
            return sheetWidthHandler.maximumWidth;
        }

        /**
         * Zero-based index over sheet elements in document order; the message shows it one-based,
         * so index 0 on a workbook without sheets reports Sheet #1.
         */
        public String getSheetId(int sheetIndex) throws Exception {
            // Atomic holders let the lambda store results, since captured locals must be
            // effectively final.
            AtomicReference<String> sheetId = new AtomicReference<>();
            AtomicInteger currentIndex = new AtomicInteger();

            getSheetAttributes(attributes -> {
                if (currentIndex.getAndIncrement() == sheetIndex) {
                    sheetId.set(attributes.getValue(NS_RELATIONSHIPS, "id"));
                }
            });

            if (sheetId.get() == null) {
                String msg = String.format("Sheet #%d not found", sheetIndex + 1);
                throw new IllegalArgumentException(msg);
            }

            return sheetId.get();
        }

        public String getSheetId(String sheetName) throws Exception {
            AtomicReference<String> sheetId = new AtomicReference<>();

            getSheetAttributes(attributes -> {
                String currentName = attributes.getValue("name");
                // Name comparison ignores case, and every match overwrites the result, so with
                // several matches the last one wins.
                if (sheetName.equalsIgnoreCase(currentName)) {
                    sheetId.set(attributes.getValue(NS_RELATIONSHIPS, "id"));
                }
            });

            if (sheetId.get() == null) {
                String msg = String.format("'%s' not found", sheetName);
                throw new IllegalArgumentException(msg);
            }

            return sheetId.get();
        }

        /**
         * Calls the consumer with the attributes of each sheet element of the workbook part in
         * document order, reading the whole part.
         */
        private void getSheetAttributes(Consumer<Attributes> consumer) throws Exception {
            try (InputStream workbookStream = workbookPart.getInputStream()) {
                XMLReader xmlReader = XMLHelper.newXMLReader();
                xmlReader.setContentHandler(new DefaultHandler() {
                    @Override
                    public void startElement(final String uri, final String localName,
                                             String qName, final Attributes attributes)
                            throws SAXException {
                        if ((uri == null || uri.equals(NS_SPREADSHEETML))
                                && "sheet".equals(localName)) {
                            consumer.accept(attributes);
                        }
                    }
                });
                xmlReader.parse(new InputSource(workbookStream));
            }
        }

        /**
         * Measures a sheet part's width from the r attribute of the last cell element in each row.
         */
        private static class SheetWidthHandler extends DefaultHandler {

            /**
             * Address of the most recent cell in the current row; cleared at each row end.
             */
            private String lastAddress = null;
            private int maximumWidth = 0;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                if ((uri == null || uri.equals(NS_SPREADSHEETML)) && "c".equals(localName)) {
                    lastAddress = attributes.getValue("r");
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                if ((uri == null || uri.equals(NS_SPREADSHEETML)) && "row".equals(localName) && lastAddress != null) {
                    int width = (new CellAddress(lastAddress)).getColumn() + 1;
                    if (width > maximumWidth) {
                        maximumWidth = width;
                    }
                    lastAddress = null;
                }
            }

        }

        /**
         * POI's sheet handler with cell types recorded and cell styles hidden, so values reach
         * ReadContentsHandler unformatted; closing it closes the RowBuilder underneath.
         */
        private static class ReadSheetHandler extends XSSFSheetXMLHandler implements Closeable {

            private final ReadContentsHandler contentsHandler;

            public ReadSheetHandler(XlsxReader reader, TableConsumer rows, CellRange cellRange, boolean hasHeader) throws Exception {
                this(reader, new ReadContentsHandler(rows, cellRange, hasHeader));
            }

            private ReadSheetHandler(XlsxReader reader, ReadContentsHandler contentsHandler) throws Exception {
                // No styles table is given, and the false flag asks for cached formula results
                // rather than formula text.
                super(null, reader.getStringsTable(), contentsHandler, false);
                this.contentsHandler = contentsHandler;
            }

            @Override
            public void close() {
                contentsHandler.close();
            }

            @Override
            public void startElement(final String uri, final String localName,
                                     final String qName, Attributes attributes)
                    throws SAXException {
                if ((uri == null || uri.equals(NS_SPREADSHEETML)) && "c".equals(localName)) {
                    // Recorded before POI handles the cell, so the cell callback at the end of
                    // this element sees this cell's type.
                    contentsHandler.currentCellType = attributes.getValue("t");
                    if (contentsHandler.currentCellType == null && attributes.getValue("s") != null) {
                        // Untyped cells with a style: hide the style so that the raw value
                        // is passed on instead of the formatted one.
                        attributes = new NoStyleProxyAttributes(attributes);
                    }
                }
                super.startElement(uri, localName, qName, attributes);
            }

            /**
             * Wraps cell attributes and reports no s attribute when asked by qualified name;
             * lookups by index or by namespace still see it.
             */
            private static class NoStyleProxyAttributes implements Attributes {

                private Attributes delegate;

                public NoStyleProxyAttributes(Attributes delegate) {
                    this.delegate = delegate;
                }

                @Override
                public int getLength() {
                    return delegate.getLength();
                }

                @Override
                public String getURI(int index) {
                    return delegate.getURI(index);
                }

                @Override
                public String getLocalName(int index) {
                    return delegate.getLocalName(index);
                }

                @Override
                public String getQName(int index) {
                    return delegate.getQName(index);
                }

                @Override
                public String getType(int index) {
                    return delegate.getType(index);
                }

                @Override
                public String getValue(int index) {
                    return delegate.getValue(index);
                }

                @Override
                public int getIndex(String uri, String localName) {
                    return delegate.getIndex(uri, localName);
                }

                @Override
                public int getIndex(String qName) {
                    return delegate.getIndex(qName);
                }

                @Override
                public String getType(String uri, String localName) {
                    return delegate.getType(uri, localName);
                }

                @Override
                public String getType(String qName) {
                    return delegate.getType(qName);
                }

                @Override
                public String getValue(String uri, String localName) {
                    return delegate.getValue(uri, localName);
                }

                @Override
                public String getValue(String qName) {
                    if ("s".equals(qName)) {
                        return null;
                    }
                    return delegate.getValue(qName);
                }

            }

            /**
             * Receives POI's formatted cell text, restores a typed value from the type captured by
             * ReadSheetHandler, and passes it to RowBuilder.
             */
            private static class ReadContentsHandler extends RowBuilder implements SheetContentsHandler {

                /**
                 * The t attribute of the cell currently being parsed, null for untyped cells.
                 */
                private String currentCellType;

                public ReadContentsHandler(TableConsumer rows, CellRange cellRange, boolean hasHeader) throws Exception {
                    super(rows, cellRange, hasHeader);
                }

                /**
                 * Row boundaries are detected by RowBuilder from cell addresses, so the row
                 * callbacks do nothing.
                 */
                @Override
                public void startRow(int rowNum) {
                }

                @Override
                public void endRow(int rowNum) {
                }

                @Override
                public void cell(String cellReference, String formattedValue, XSSFComment comment) {
                    // A reference such as C7 gives row 6, column 2.
                    CellAddress cellAddress = new CellAddress(cellReference);
                    Object cellValue = toRawValue(formattedValue, currentCellType);
                    addCellValue(cellAddress.getRow(), cellAddress.getColumn(), cellValue);
                }

                private static Object toRawValue(String formattedValue, String cellType) {
                    if (cellType == null) {
                        // Untyped cells are numeric by default; text that does not parse is kept,
                        // e.g. 3.5 becomes the Double 3.5 and abc stays the string abc.
                        return tryParseDouble(formattedValue);
                    }
                    switch (cellType) {
                        case "e":
                            // error values are looked up by their text
                            return ERROR_MAP.get(formattedValue);
                        // parseBoolean ignores case, so TRUE gives true and any other text gives
                        // false.
                        case "b":
                            return Boolean.parseBoolean(formattedValue);
                        case "s":
                        case "inlineStr":
                            // string cells are returned as-is, without number parsing
                            return formattedValue;
                        default:
                            // "str": formula strings can sometimes be numbers
                            return tryParseDouble(formattedValue);
                    }
                }

                /**
                 * Returns a Double, or the input unchanged when it is not a number.
                 */
                private static Object tryParseDouble(String formattedValue) {
                    try {
                        return Double.parseDouble(formattedValue);
                    } catch (NumberFormatException e) {
                        return formattedValue;
                    }
                }

                /**
                 * Keys are ERROR: followed by each exception's message, matched against the text
                 * of error cells; entries are built through each class's no-argument constructor.
                 */
                private static final Map<String, Exception> ERROR_MAP;
                static {
                    ERROR_MAP = new HashMap<>();
                    Class<?>[] errorClasses = { ValueException.DivByZeroException.class,
                            ValueException.InvalidNumberException.class, ValueException.InvalidReferenceException.class,
                            ValueException.NotAvailableException.class, ValueException.NullRangeException.class,
                            ValueException.UnknownNameException.class, ValueException.UnexpectedValueException.class };
                    for (Class<?> c : errorClasses) {
                        try {
                            ValueException exception = (ValueException) c.getDeclaredConstructor().newInstance();
                            // Error cells whose text matches no key read as null.
                            String key = "ERROR:" + exception.getMessage();
                            ERROR_MAP.put(key, exception);
                        } catch (ReflectiveOperationException | RuntimeException e) {
                            // skip errors that cannot be instantiated
                        }
                    }
                }
            }

        }

    }

}
