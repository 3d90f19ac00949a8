/*
 * Turns a file or stream into rows or raw data held by a `TableManager`. The factory methods split
 * a content type into a MIME type and a charset. Every `parse` entry point first gives the table's
 * `Decrypter` a chance to take over. It then picks a `Type`, either forced by the table's
 * conversion type or inferred from the extension and MIME type, and dispatches on it. Excel
 * formats are read from a file on disk, with streams copied to a temporary file first. Other
 * formats get progress reporting and then go to a format reader, a text or image extraction, or
 * are stored as raw data.
 */
package com.alneren;

import com.alneren.encryption.Decrypter;

import hudson.util.Secret;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.crypto.CipherInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.ContentType;

public class TableConverter {

    private final TableManager table;
    private final String fileExt;
    private final String mimeType;
    private final Charset charset;
    private final String cellRange;
    private final boolean hasHeader;
    private final boolean typeDetect;
    /**
     * Holds `'\0'` when no separator was given.
     */
    private final char separator;
    private final Secret password;

    /**
     * Splits a full content type such as "text/csv; charset=UTF-8" into MIME type "text/csv" and
     * charset UTF-8. If parsing throws a `RuntimeException`, the MIME type stays "" and the
     * charset stays null, so the type is then inferred from the extension alone.
     */
    public static TableConverter create(
            TableManager table,
            String fileExt,
            String contentType,
            String cellRange,
            boolean hasHeader,
            boolean typeDetect,
            String separator,
            Secret password) {

        String mimeType = "";
        Charset charset = null;
        if (!StringUtils.isEmpty(contentType)) {
            try {
                ContentType parsedType = ContentType.parse(contentType);
                mimeType = parsedType.getMimeType();
                charset = parsedType.getCharset();
            } catch (RuntimeException ignored) {}
        }
        return new TableConverter(
                table,
                fileExt,
                mimeType,
                charset,
                cellRange,
                hasHeader,
                typeDetect,
                separator,
                password);
    }

    /**
     * Variant for callers that already hold the MIME type and the charset separately.
     */
    public static TableConverter create(
            TableManager table,
            String fileExt,
            String mimeType,
            Charset charset,
            String cellRange,
            boolean hasHeader,
            boolean typeDetect,
            String separator,
            Secret password) {

        return new TableConverter(
                table,
                fileExt,
                mimeType,
                charset,
                cellRange,
                hasHeader,
                typeDetect,
                separator,
                password);
    }

    private TableConverter(
            TableManager table,
            String fileExt,
            String mimeType,
            Charset charset,
            String cellRange,
            boolean hasHeader,
            boolean typeDetect,
            String separator,
            Secret password) {

        this.table = table;
        this.fileExt = fileExt;
        this.mimeType = mimeType;
        this.charset = charset;
        this.cellRange = cellRange;
        this.hasHeader = hasHeader;
        this.typeDetect = typeDetect;
        // Only the first character is kept, so ";" gives ';' and "\t," gives '\t'.
        this.separator = StringUtils.isEmpty(separator) ? '\0' : separator.charAt(0);
        this.password = password;
    }

    /**
     * Looks up by MIME type only; the empty extension matches no entry. An unmatched MIME type
     * yields UNKNOWN's "bin".
     */
    public static String getFileExt(String mimeType) {

        return Type.fromExtContentType("",mimeType).fileExt;
    }

    /**
     * The extension is matched case-insensitively, so "report.XLSX" gives the XLSX content type
     * and an unmatched extension gives "application/octet-stream".
     */
    public static String getContentType(String filename) {

        String fileExt = FilenameUtils.getExtension(filename);
        return Type.fromExtContentType(fileExt,"").contentType;
    }

    /**
     * For ("text/csv", UTF-8) the result is "text/csv;charset=UTF-8"; with a null charset the MIME
     * type is returned unchanged.
     */
    public static String createContentType(String mimeType, Charset charset) {

        return charset != null ? String.format("%s;charset=%s", mimeType, charset.name()) : mimeType;
    }

    /**
     * Lists one extension per distinct content type, in enum order, so the earlier entry wins:
     * "jpg" over "jpeg" and "htm" over "html". UNKNOWN's "bin" is included.
     */
    public static List<String> getConversionTypes() {
        List<String> fileExts = new ArrayList<>();
        Set<String> seenTypes = new HashSet<>();
        for (Type type : Type.values()) {
            if (!seenTypes.contains(type.contentType)) {
                seenTypes.add(type.contentType);
                fileExts.add(type.fileExt);
            }
        }
        return fileExts;
    }

    /**
     * A forced conversion type is uppercased and passed to `valueOf`, which throws
     * `IllegalArgumentException` when no constant has that name. Only an inferred UNKNOWN runs the
     * encryption check, so that an encrypted source is reported as such rather than as an
     * unsupported type.
     */
    public <T> Type getType(T source, Function<T, Boolean> encryptionChecker) {
        Type type = null;
        String conversionType = table.getConversionType();
        if (conversionType != null) {
            type = Type.valueOf(conversionType.toUpperCase());
        } else {
            type = Type.fromExtContentType(fileExt, mimeType);
            if (type == Type.UNKNOWN) {
                // `isEncrypted` closes a stream source through try-with-resources, but an
                // exception follows on both branches, so the stream is not needed afterwards.
                if (encryptionChecker.apply(source)) {
                    throw new IllegalArgumentException("Content is encrypted");
                }
                // The error names the MIME type when one was given, otherwise the extension.
                String typeName = !StringUtils.isEmpty(mimeType) ? mimeType : fileExt;
                throw new IllegalArgumentException("Unsupported type: " + typeName);
            }
        }
        // In preview the detected source extension is published in the table metadata.
        if (table.isPreview()) {
            table.metadata().put("sourceType", type.fileExt);
        }
        return type;
    }

    public void parse(Path path) throws Exception {

        // When the table has a decrypter, the decrypted content has already been parsed through
        // the stream overload, so nothing is left to do here.
        if (decrypt(path)) { return; }

        Type type = getType(path, TableConverter::isEncrypted);
        switch (type) {
            case XLS:
                // Excel readers take the path directly, together with the cell range, header flag
                // and password.
                ExcelUtils.readFromXls(path, table::addRow, cellRange, hasHeader, password);
                break;
            case XLSX:
                ExcelUtils.readFromXlsx(path, table::addRow, cellRange, hasHeader, password);
                break;
            default:
                // The file size becomes the progress total; try-with-resources closes the stream
                // after parsing.
                try (InputStream stream = Files.newInputStream(path)) {
                    parse(stream, Files.size(path), type);
                }
                break;
        }
    }

    public void parse(InputStream stream, long streamSize) throws Exception {

        if (decrypt(stream, streamSize)) { return; }

        Type type = getType(stream, TableConverter::isEncrypted);
        switch (type) {
            case XLS:
                // The Excel readers take a `Path`, so the stream is first copied into a temporary
                // file that try-with-resources closes.
                try (TemporaryFile file = new TemporaryFile()) {
                    file.copyFromStream(stream);
                    ExcelUtils.readFromXls(file.toPath(), table::addRow, cellRange, hasHeader, password);
                }
                break;
            case XLSX:
                try (TemporaryFile file = new TemporaryFile()) {
                    file.copyFromStream(stream);
                    ExcelUtils.readFromXlsx(file.toPath(), table::addRow, cellRange, hasHeader, password);
                }
                break;
            default:
                parse(stream, streamSize, type);
                break;
        }
    }

    public void parse(InputStream stream, long streamSize, Type type) throws Exception {

        // Progress is tracked only when the size is known (positive) and outside preview;
        // otherwise the stream is parsed unwrapped.
        if (streamSize > 0 && !table.isPreview()) {
            try (TableProgress.Stream progressStream = new TableProgress.Stream(stream, streamSize)) {
                table.setProgress(progressStream, "%");
                parse(progressStream, type);
            }
        } else {
            parse(stream, type);
        }
    }

    public void parse(InputStream stream, Type type) throws Exception {

        // Outside preview, a `CombinedInputStream` is registered directly as the progress source.
        if (stream instanceof CombinedInputStream && !table.isPreview()) {
            table.setProgress((CombinedInputStream)stream, "%");
        }
        // In preview, the separator reported by the CSV reader is recorded in the metadata;
        // otherwise no callback is passed.
        Consumer<Character> reportSeparator = table.isPreview() ? (separator -> table.metadata().put("separator", separator)) : null;
        List<String> columns = table.getConversionColumns();
        // PDF, XML and JSON table readers run only when conversion columns are configured, because
        // `columnsRequired` is true for them. For example, JSON without columns skips this switch
        // and ends up stored as raw data.
        if ((columns != null) || !type.columnsRequired) {
            switch (type) {
                case CSV:
                    CsvUtils.readFromCsv(stream, table::addRow, reportSeparator, separator, typeDetect);
                    return;
                case OWF:
                    OwfUtils.readFromOwf(stream, table::addRow);
                    return;
                case PDF:
                    PdfUtils.readFromPdf(stream, table::addRow, hasHeader, typeDetect);
                    return;
                case XML:
                    XmlUtils.readFromXml(stream, table::addRow, columns, charset, typeDetect, table.isPreview());
                    return;
                case JSON:
                    JsonConverter.readFromJson(stream, table::addRow, columns, typeDetect, table.isPreview());
                    return;
            }
        }
        // For a TXT target, the real source type decides the extraction: Word and PDF sources
        // yield their extracted text, and any other source falls through to raw data.
        if (type == Type.TXT) {
            switch (Type.fromExtContentType(fileExt, mimeType)) {
                case DOC:
                case DOCX:
                    WordUtils.readTextFromDoc(stream, table::setRawData);
                    return;
                case PDF:
                    PdfUtils.readTextFromPdf(stream, table::setRawData);
                    return;
            }
        }
        // An image target from a PDF source renders the PDF into the target's extension; for
        // example, a forced PNG passes "png".
        if (type.contentType.startsWith("image")) {
            switch (Type.fromExtContentType(fileExt, mimeType)) {
                case PDF:
                    PdfUtils.readImageFromPdf(stream, type.fileExt, table::setRawData);
                    return;
            }
        }
        // Fallback: the stream is stored unchanged, labelled with the target type's extension and
        // content type and the parsed charset.
        table.setRawData(stream, type.fileExt, type.contentType, charset);
    }

    /**
     * The on-disk file size is passed as the progress total for the decrypted stream.
     */
    private boolean decrypt(Path path) throws Exception {
        Decrypter decrypter = table.getDecrypter();
        if (decrypter == null) {
            return false;
        }
        try (InputStream decryptedStream = decrypter.decrypt(Files.newInputStream(path))) {
            parse(decryptedStream, Files.size(path));
            return true;
        }
    }

    private boolean decrypt(InputStream stream, long streamSize) throws Exception {
        // A `CipherInputStream` is parsed as it is rather than handed to the decrypter again. This
        // matters when `parse` is re-entered with such a stream.
        if (stream instanceof CipherInputStream) {
            return false;
        }
        Decrypter decrypter = table.getDecrypter();
        if (decrypter == null) {
            return false;
        }
        try (InputStream decryptedStream = decrypter.decrypt(stream)) {
            parse(decryptedStream, streamSize);
            return true;
        }
    }

    /**
     * A `Path` is opened fresh, while a stream source is read and then closed. An `IOException`
     * counts as not encrypted, so the caller reports an unsupported type instead.
     */
    private static <T> boolean isEncrypted(T source) {
        try (InputStream stream = source instanceof Path
                ? Files.newInputStream((Path)source)
                : (InputStream)source) {
            return Decrypter.isEncrypted(stream);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Constant order matters: `fromExtContentType` returns the first match and
     * `getConversionTypes` keeps the first extension per content type.
     */
    public enum Type {
        UNKNOWN("bin", "application/octet-stream"),
        CSV("csv", "text/csv"),
        OWF("owf", "application/owf+json"),
        CHAT("chat", "application/chat+json"),
        XLS("xls", "application/vnd.ms-excel"),
        XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        DOC("doc", "application/msword"),
        DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        BMP("bmp", "image/bmp"),
        GIF("gif", "image/gif"),
        JPG("jpg", "image/jpeg"),
        JPEG("jpeg", "image/jpeg"),
        PNG("png", "image/png"),
        SVG("svg", "image/svg+xml"),
        HTM("htm", "text/html"),
        HTML("html", "text/html"),
        TXT("txt", "text/plain"),
        PDF("pdf", "application/pdf", true),
        XML("xml", "application/xml", true),
        JSON("json", "application/json", true),
       ;

        private final String fileExt;
        private final String contentType;
        /**
         * True for PDF, XML and JSON, whose table readers run only when conversion columns are
         * configured.
         */
        private final boolean columnsRequired;

        Type(String fileExt, String contentType) {
            this(fileExt, contentType, false);
        }

        Type(String fileExt, String contentType, boolean columnsRequired) {
            this.fileExt = fileExt;
            this.contentType = contentType;
            this.columnsRequired = columnsRequired;
        }

        /**
         * Types are scanned in order, and for each one the content type is compared before the
         * extension, both ignoring case. ("xml", "text/xml") matches XML through its extension.
         * ("", "text/xml") falls through to the check below. ("", "application/atom+xml") matches
         * the full-match regex, which also returns XML.
         */
        static Type fromExtContentType(String fileExt, String contentType) {
            for (Type type : Type.values()) {
                if (type != UNKNOWN) {
                    if (type.contentType.equalsIgnoreCase(contentType)) {
                        return type;
                    }
                    if (type.fileExt.equalsIgnoreCase(fileExt)) {
                        return type;
                    }
                }
            }
            // non-standard or unregistred types
            if (contentType.equalsIgnoreCase("text/xml")) {
                return XML;
            }
            // general mime type for xml-based text formats
            if (Pattern.matches("(?i)application/.*\\+xml", contentType)) {
                return XML;
            }
            return UNKNOWN;
        }
    }
}
