/*
 * Base for an archive opened for one run: it keeps the archive settings, the table dependencies,
 * the variables and the report, and subclasses supply the content type, extension and generated
 * data. It also works out the output file name and builds the lookup of managers keyed by their
 * arc: references.
 */
package com.alneren.archives;

import com.alneren.JUnitReport;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueExpression;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ArchiveManager implements AutoCloseable {

    protected final Archive parent;
    protected final TableDependencyManager dependencies;
    protected final Map<String,String> variables;
    protected final JUnitReport report;

    public ArchiveManager(Archive parent, TableDependencyManager dependencies, Map<String,String> variables, JUnitReport report) {
        this.parent = parent;
        this.dependencies = dependencies;
        this.variables = variables;
        this.report = report;
    }

    public abstract String getMimeType();

    public abstract String getFileExt();

    public abstract InputStream getDataStream() throws IOException;

    public abstract long getDataSize() throws IOException;

    public abstract void generateData() throws IOException;

    @Override
    public abstract void close();

    /**
     * Evaluating the filename expression yields either a value or an Exception; failures and empty
     * results fall back to the archive name. A name that already holds a dot keeps its own
     * extension, while "Q1/Q2 report" becomes "Q1 Q2 report.xlsx".
     */
    public String getOutputName(String fileExt) {
        Object customValue = ValueExpression.evaluate(parent.filename, variables);
        if (!(customValue instanceof Exception)) {
            String customName = ValueCoercion.asOutputString(customValue);
            if (!customName.isEmpty()) {
                customName = safeFilename(customName);
                if (!customName.contains("."))
                    customName += "." + fileExt;
                return customName;
            }
        }
        return String.format("%s.%s", safeFilename(this.parent.name), fileExt);
    }

    private static String safeFilename(String s) {
        // Each run of spaces or the characters / : * ? # % < > and double quote collapses into one
        // space, then the ends are trimmed, so "a:/b" becomes "a b".
        return s.replaceAll("[ /\\:*?\"#%<>]+", " ").trim();
    }

    public static boolean isArchiveRef(Object ref) {
        return ref instanceof String && ((String)ref).startsWith("arc:");
    }

    /**
     * Keys match the arc: prefix tested by isArchiveRef; when archives have the same normalized
     * name, only the last one stays in the map.
     */
    public static Map<Object,ArchiveManager> createMap(List<ArchiveManager> archives) {
        Map<Object,ArchiveManager> archiveMap = new HashMap<>();
        archives.forEach(archive -> {
            String ref = "arc:" + TableManager.normalize(archive.parent.name);
            archiveMap.put(ref, archive);
        });
        return archiveMap;
    }
}
