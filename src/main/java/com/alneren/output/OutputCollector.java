/*
 * Wraps one output reference and its resolved dependency, giving the file name, MIME type and
 * charset, and writing either the raw bytes or the table rows into a caller's stream. create
 * registers every reference with the dependency manager up front. It returns a list that resolves
 * a reference only when an element is fetched, and each get builds a new collector. All collectors
 * share one progress tracker with one part per reference.
 */
package com.alneren.output;

import com.alneren.TableCache;
import com.alneren.TableConsumer;
import com.alneren.TableProgress;
import com.alneren.views.View;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.IOUtils;

public class OutputCollector {

    private final Object ref;
    private final OutputDependency dependency;
    private final TableProgress.WithParts progress;

    public static List<OutputCollector> create(OutputDependencyManager dependencies,
            List<Object> refs, TableProgress.Step progressStep) {
        // Progress has one part per reference and is reported to the step as a percentage.
        final TableProgress.WithParts progress = new TableProgress.WithParts(refs.size());
        progressStep.setSupplier(progress, "%");
        final List<Integer> refIndexes = new ArrayList<>();
        // refIndexes follows the order of refs, so position i of the list maps to the registration
        // index of refs.get(i).
        refs.forEach(s -> refIndexes.add(dependencies.add(s)));
        return new AbstractList<OutputCollector>() {
            @Override
            public int size() {
                return refs.size();
            }

            @Override
            public OutputCollector get(int index) {
                final int refIndex = refIndexes.get(index);
                final Object ref = refs.get(index);
                return new OutputCollector(ref, dependencies.getResolved(refIndex, ref), progress);
            }
        };
    }

    public OutputCollector(Object ref, OutputDependency dependency,
            TableProgress.WithParts progress) {
        this.ref = ref;
        this.dependency = dependency;
        this.progress = progress;
    }

    public Object getRef() {
        return ref;
    }

    public String getFilename() {
        return dependency.getOutputName(dependency.getFileExt());
    }

    public String getMimeType() {
        return dependency.getMimeType();
    }

    public Charset getCharset(boolean required) {
        Charset charset = dependency.getCharset();
        // With required set, a dependency without a charset falls back to UTF-8; otherwise null is
        // returned as is.
        return (required && charset == null) ? StandardCharsets.UTF_8 : charset;
    }

    /**
     * Passes only for table data whose file extension is "csv"; raw data or any other extension
     * throws.
     */
    public void checkIfAppendIsSupported() {
        if (!dependency.hasRawData() && dependency.getFileExt().equals("csv")) {
            return;
        }
        throw new RuntimeException("Appending is only supported for CSV files");
    }

    public void writeTo(OutputStream os) throws IOException {
        writeTo(os, false);
    }

    public void writeTo(OutputStream os, boolean append) throws IOException {
        if (dependency.hasRawData()) {
            long size = dependency.getDataSize();
            // Wraps the raw stream with its known size, so the copied bytes advance this
            // collector's progress part.
            try (TableProgress.Stream is = new TableProgress.Stream(dependency.getDataStream(), size)) {
                progress.addPart(is);
                IOUtils.copy(is, os);
            }
        } else {
            // Only the "root" output is routed to the caller's stream; any other id gets null.
            View.OutputSupplier outputSupplier = (fileExt, type, id) -> {
                if (!id.equals("root")) {
                    return null;
                }
                // Close is a no-op so that closing the table consumer leaves the caller's stream
                // open.
                return new FilterOutputStream(os) {
                    @Override
                    public void close() {}
                };
            };
            try (TableConsumer writer = dependency.createTableConsumer(outputSupplier, append);
                    TableCache.Reader reader = dependency.getTableReader()) {
                progress.addPart(reader::progress);
                reader.forEachRow(writer, true);
            }
        }
    }
}
