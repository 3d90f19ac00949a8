/*
 * Defines the abstract base for table data sources and shared helpers for its subclasses. A source
 * is built from JSON through fromJson, then used as a Consumer of its TableManager, where accept
 * can register dependencies and parameters before read fills the table. registerParameter stores a
 * parameter expression with the dependency manager and returns an index. evaluate later uses that
 * index to resolve, evaluate and stringify the value. WithRawData adds parsing settings (sheet,
 * header, type detection, separator, password) that it passes to TableConverter. The nested
 * interfaces expose upstream and downstream job links and build triggering.
 */
package com.alneren.sources;

import com.alneren.JsonHelper;
import com.alneren.PasswordUtils;
import com.alneren.TableConverter;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.charts.DependencyType;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueExpression;

import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Describable;
import hudson.util.Secret;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.function.Consumer;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public abstract class Source implements Describable<Source>, Consumer<TableManager> {

    public Source() {}

    /**
     * Delegates to JsonHelper, asking for an instance of Source or one of its subclasses.
     */
    public static Source fromJson(JSONObject json) {
        return JsonHelper.fromJson(json, Source.class);
    }

    /** Load this table's data from its source */
    public abstract void read(TableManager table) throws Exception;

    /**
     * Does nothing by default, so sources that need no dependencies or parameters need not
     * override it; subclasses that do override it must have it run before read.
     */
    @Override
    public void accept(TableManager table) {
    }

    /**
     * Adds the parameter text, together with the table's variables, to the dependency manager; the
     * returned index is the one evaluate takes as parmIndex.
     */
    protected static int registerParameter(String parmValue, TableManager table) {
        TableDependencyManager dependencies = table.getDependencies();
        return dependencies.addParameter(parmValue, table.getVariables());
    }

    /**
     * Resolves the parameter by index, evaluates it (a null expression gives null) and converts
     * the result with evaluationToString. When required, a null or empty result throws; for
     * example parmName "path" evaluating to "" gives "The path is blank". When not required, null
     * can be returned.
     */
    protected static String evaluate(String parmName, int parmIndex, TableManager table, boolean required) {
        TableDependencyManager dependencies = table.getDependencies();
        ValueExpression parmExpression = dependencies.getResolvedParameter(parmIndex, parmName, required);
        Object result = (parmExpression != null) ? parmExpression.evaluate() : null;
        String resultString = evaluationToString(result, parmName);
        if (required && (resultString == null || resultString.isEmpty())) {
            String errorMessage = String.format("The %s is blank", parmName);
            throw new RuntimeException(errorMessage);
        }
        return resultString;
    }

    /**
     * An evaluation may return an Exception object instead of throwing; that case becomes a
     * RuntimeException naming the source and the exception message. Otherwise the value is coerced
     * to output text, and null stays null.
     */
    protected static String evaluationToString(Object result, String source) {
        if (result instanceof Exception) {
            String errorName = ((Exception) result).getMessage();
            String errorMessage = String.format("Unable to evaluate %s: %s", source, errorName);
            throw new RuntimeException(errorMessage);
        }
        return (result != null) ? ValueCoercion.asOutputString(result) : null;
    }

    public interface WithDependent {
        /** Get project containing the downstream job (if any) */
        AbstractProject<?, ?> getDownstreamJob();

        DependencyType getDownstreamDependencyType();
    }

    public interface WithDependency {
        /** Get upstream project (if any) */
        AbstractProject<?, ?> getUpstreamJob();

        DependencyType getUpstreamDependencyType();

        /** Test whether the specified build should trigger a build of this job */
        boolean shouldTriggerBuild(AbstractBuild<?, ?> build);
    }

    /**
     * The message always gets a sentence appended telling the user to tap Refresh to execute
     * anyway.
     */
    public static class UnsafeException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public UnsafeException(String message) {
            super(buildMessage(message));
        }

        private static final String buildMessage(String message) {
            return message + " Tap the Refresh button to execute anyway.";
        }
    }

    public static abstract class WithRawData extends Source {

        public final String sheet;
        public final Boolean hasHeader;
        public final Boolean typeDetect;

        public final String separator;

        public final String passwordId;

        /**
         * Defaults leave every setting unset except the separator, which is a comma.
         */
        public WithRawData() {
            this(null, null, null, ",", null);
        }

        public WithRawData(String sheet, Boolean hasHeader, Boolean typeDetect, String separator, String passwordId) {
            // An empty sheet name is stored as null. hasHeader and typeDetect are kept only as
            // false or null, so true and null mean the same. For example, Boolean.TRUE is stored
            // as null and getHasHeader still returns true.
            this.sheet = !StringUtils.isEmpty(sheet) ? sheet : null;
            this.hasHeader = Boolean.FALSE.equals(hasHeader) ? false : null;
            this.typeDetect = Boolean.FALSE.equals(typeDetect) ? false : null;
            this.separator = separator;
            this.passwordId = passwordId;
        }

        public boolean getHasHeader() {
            return (hasHeader == null) ? true : hasHeader;
        }

        public boolean getTypeDetect() {
            return (typeDetect == null) ? true : typeDetect;
        }

        /**
         * Builds a converter for the extension and content type, then parses the whole stream
         * using the given size.
         */
        public void convert(InputStream stream, long streamSize, TableManager table, String fileExt, String contentType) throws Exception {
            createConverter(table, fileExt, contentType).parse(stream, streamSize);
        }

        public void convert(InputStream stream, long streamSize, TableManager table, String fileExt, String mimeType, Charset charset) throws Exception {
            createConverter(table, fileExt, mimeType, charset).parse(stream, streamSize);
        }

        /** Create converter based on file extension and mime type */
        public TableConverter createConverter(TableManager table, String fileExt, String contentType) {
            // The password is looked up by passwordId each time a converter is created, and is
            // handed to the converter with the other settings.
            Secret password = PasswordUtils.getPassword(passwordId);
            return TableConverter.create(table, fileExt, contentType, sheet, getHasHeader(), getTypeDetect(), separator, password);
        }

        /** Create converter based on file extension, mime type, and charset */
        public TableConverter createConverter(TableManager table, String fileExt, String mimeType, Charset charset) {
            Secret password = PasswordUtils.getPassword(passwordId);
            return TableConverter.create(table, fileExt, mimeType, charset, sheet, getHasHeader(), getTypeDetect(), separator, password);
        }

        /** Report folder error or propagate exception if not a folder error */
        protected static void reportFolderError(Exception e, boolean isFolder) throws Exception {
            // Always throws: a folder gets a new "Folder path not allowed" error, and anything
            // else rethrows the original exception unchanged.
            throw (isFolder ? new RuntimeException("Folder path not allowed") : e);
        }
    }
}
