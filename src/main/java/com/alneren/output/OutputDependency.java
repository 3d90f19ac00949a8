/*
 * Gives the output steps one interface over the two kinds of source they can reference: a table or
 * an archive. Callers get the MIME type, charset, file extension and output name from it. For
 * content, callers check hasRawData(): when it is true they read getDataStream() and
 * getDataSize(); otherwise they use createTableConsumer() to render rows from getTableReader().
 * The base class defaults mean "no raw data": false, null streams and readers, and size 0.
 */
package com.alneren.output;

import com.alneren.RawDataCache;
import com.alneren.TableCache;
import com.alneren.TableConsumer;
import com.alneren.TableManager;
import com.alneren.archives.ArchiveManager;
import com.alneren.views.View;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class OutputDependency {
    /**
     * The variant is chosen once, when this is called. A table with a non-null raw data cache
     * serves its bytes directly. Otherwise the table's view is looked up again on every call, and
     * it renders the table.
     */
    public static OutputDependency create(TableManager table) {
        RawDataCache rawData = table.getRawData();
        if (rawData != null) {
            return new OutputDependency() {
                @Override public String getMimeType()           { return rawData.getMimeType(); }
                @Override public Charset getCharset()           { return rawData.getCharset(); }
                @Override public String getFileExt()            { return rawData.getFileExt(); }
                @Override public String getOutputName(String ext) { return table.getOutputName(ext); }
                @Override public boolean hasRawData()           { return true; }
                @Override public InputStream getDataStream() throws IOException { return rawData.getStream(); }
                @Override public long getDataSize() throws IOException { return rawData.getSize(); }
            };
        } else {
            return new OutputDependency() {
                @Override public String getMimeType()           { return table.getView().getMimeType(); }
                @Override public Charset getCharset()           { return table.getView().getCharset(); }
                @Override public String getFileExt()            { return table.getView().getFileExt(); }
                @Override public String getOutputName(String ext) { return table.getOutputName(ext); }
                @Override public TableConsumer createTableConsumer(View.OutputSupplier out, boolean appending) throws IOException {
                                                                  // The view renders this same table into the supplied
                                                                  // output. The appending flag is passed through
                                                                  // unchanged, so the view decides how to continue an
                                                                  // existing output.
                                                                  return table.getView().render(table, out, appending); }
                @Override public TableCache.Reader getTableReader() throws IOException { return table.getTableCache(); }
            };
        }
    }

    /**
     * Archives always report raw data and a null charset.
     */
    public static OutputDependency create(ArchiveManager refArchive) {
        return new OutputDependency() {
            @Override public String getMimeType()           { return refArchive.getMimeType(); }
            @Override public Charset getCharset()           { return null; }
            @Override public String getFileExt()            { return refArchive.getFileExt(); }
            @Override public String getOutputName(String ext) { return refArchive.getOutputName(ext); }
            @Override public boolean hasRawData()           { return true; }
            // generateData() runs before both the stream and the size are read, so callers may ask
            // for either one first.
            @Override public InputStream getDataStream() throws IOException { refArchive.generateData(); return refArchive.getDataStream(); }
            @Override public long getDataSize() throws IOException { refArchive.generateData(); return refArchive.getDataSize(); }
        };
    }

    public abstract String getMimeType();
    public abstract Charset getCharset();
    public abstract String getFileExt();
    public abstract String getOutputName(String ext);

    /**
     * These defaults are only overridden where a variant supports them, so a raw-data source
     * returns null from both table methods.
     */
    public boolean hasRawData() { return false; }
    public InputStream getDataStream() throws IOException { return null; }
    public long getDataSize() throws IOException { return 0; }
    public TableConsumer createTableConsumer(View.OutputSupplier out, boolean appending) throws IOException { return null; }
    public TableCache.Reader getTableReader() throws IOException { return null; }
}
