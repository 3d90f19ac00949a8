/*
 * Defines the base for renderers that turn table data into one output format. Subclasses supply a
 * file extension, a MIME type and a render method that returns a TableConsumer to receive the
 * rows. Output streams are never opened directly; they are requested from an OutputSupplier
 * callback by extension, content type and content id, and a null stream means that piece is
 * skipped. Shared helpers handle UTF-8 output and writing the table's metadata as a separate JSON
 * piece.
 */
package com.alneren.views;

import com.alneren.JsonHelper;
import com.alneren.TableConsumer;
import com.alneren.TableConverter;
import com.alneren.TableManager;
import com.alneren.charts.DependencyType;

import hudson.model.AbstractProject;
import hudson.model.Describable;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 * Representation of the table data in a specific output format.
 * <p>
 * View is also an extension point where different renderers can be added
 * to convert the table data in different output formats.
 */
public abstract class View implements Describable<View> {

    /**
     * Builds a View from its JSON form by passing the object and View as the target type to
     * JsonHelper.
     */
    public static View fromJson(JSONObject json) {
        return JsonHelper.fromJson(json, View.class);
    }

    public abstract String getFileExt();

    public abstract String getMimeType();

    public abstract TableConsumer render(TableManager table, OutputSupplier outputSupplier)
            throws IOException;

    /**
     * The base class only supports fresh output: appending=true throws IllegalArgumentException
     * before anything is written, and false falls through to the two-argument render.
     */
    public TableConsumer render(TableManager table, OutputSupplier outputSupplier, boolean appending)
            throws IOException {
        if (appending) {
            throw new IllegalArgumentException("Appending is not supported");
        }
        return render(table, outputSupplier);
    }

    /**
     * No-op hooks by default, so subclasses override only what they need.
     */
    public void accept(TableManager table) {
    }

    public void close() {
    }

    /**
     * Defaults to UTF-8; ViewChart passes this charset to the supplier when asking for its stream.
     */
    public Charset getCharset() {
        return StandardCharsets.UTF_8;
    }

    public interface WithDependents {
        List<AbstractProject<?, ?>> getDownstreamJobs();

        DependencyType getDownstreamDependencyType();
    }

    /**
     * Metadata is written only when it is non-empty and either the table is a preview or an
     * extension is given. ViewChart passes null, so its metadata appears only in preview mode. The
     * stream uses content id "metadata"; a null stream skips the write, and try-with-resources
     * closes it.
     */
    protected void renderMetadata(TableManager table, OutputSupplier outputSupplier, String fileExt)
            throws IOException {
        JSONObject metadata = table.metadata();
        if (!metadata.isEmpty() && (table.isPreview() || fileExt != null)) {
            try (OutputStream stream = outputSupplier.get(fileExt, "application/json",
                    StandardCharsets.UTF_8, "metadata")) {
                if (stream != null) {
                    IOUtils.write(metadata.toString(), stream, StandardCharsets.UTF_8);
                }
            }
        }
    }

    /**
     * Supplies output streams for rendered content. A null stream means the
     * content is skipped; the default content id is "root".
     */
    public interface OutputSupplier {

        OutputStream get(String fileExt, String mimeType, String contentId) throws IOException;

        default OutputStream get(String fileExt, String mimeType, Charset charset,
                                 String contentId) throws IOException {
            // Folds the MIME type and charset into one content-type string before delegating to
            // the three-argument get.
            return get(fileExt, TableConverter.createContentType(mimeType, charset), contentId);
        }

        default OutputStream get(String fileExt, String mimeType, Charset charset)
                throws IOException {
            // Uses the default "root" content id, which is the main output of a view.
            return get(fileExt, mimeType, charset, "root");
        }
    }

}
