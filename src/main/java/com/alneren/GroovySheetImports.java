/*
 * Connects local variables annotated with @Sheet("name") to table data supplied through a
 * TableDependencyManager. extractDependencies must run first: a parse-only compile finds each
 * annotation by its written name, registers that name with the manager and records a Reference.
 * The configuration from createCompilerConfiguration is then used for the real compile. It imports
 * the annotation and replaces each matching declaration's initializer with a binding variable
 * named after the reference's index. addToBinding supplies those variables before the script runs,
 * and close releases any raw streams it opened.
 */
package com.alneren;

import groovy.lang.Binding;

import java.io.Closeable;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassCodeVisitorSupport;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.ASTTransformationCustomizer;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.transform.ASTTransformation;
import org.codehaus.groovy.transform.GroovyASTTransformation;
import org.jenkinsci.plugins.scriptsecurity.sandbox.groovy.GroovySandbox;

public class GroovySheetImports implements Closeable {
    /**
     * Matches the annotation before imports are resolved, when only the written name Sheet is
     * known; the class form below is matched after resolution.
     */
    private static final ClassNode SHEET_ANNOTATION_STRING = ClassHelper.make("Sheet");
    private static final ClassNode SHEET_ANNOTATION_CLASS = ClassHelper.make(Sheet.class);

    private final TableDependencyManager dependencies;
    /**
     * Keyed by sheet name; a second declaration with the same name registers again and replaces
     * the earlier Reference.
     */
    private final Map<String, Reference> references;

    public GroovySheetImports(TableDependencyManager dependencies) {
        this.dependencies = dependencies;
        references = new HashMap<>();
    }

    /**
     * Each reference asks the manager for its resolved table by index and name, so resolution must
     * already be done.
     */
    public void addToBinding(Binding binding) throws IOException {
        for (var ref : references.values()) {
            ref.addToBinding(binding, dependencies);
        }
    }

    @Override
    public void close() {
        references.values().forEach(x -> x.close());
    }

    public void extractDependencies(String scriptText) {
        try {
            var configuration = GroovySandbox.createSecureCompilerConfiguration();
            configuration.addCompilationCustomizers(createAnnotationParser());

            var compilationUnit = new CompilationUnit(configuration);
            compilationUnit.addSource("script", scriptText);
            // Stops at CONVERSION, the phase AnnotationParser runs in; compile errors are
            // swallowed, keeping whatever references were recorded before the failure.
            compilationUnit.compile(Phases.CONVERSION);

        } catch (RuntimeException ex) {
            // Failed to compile script, do not care
        }
    }

    public CompilerConfiguration createCompilerConfiguration() {
        var configuration = new CompilerConfiguration();
        // The import lets scripts write @Sheet without a package, so AnnotationTransformer can
        // match it by class.
        configuration.addCompilationCustomizers(createAnnotationImport());
        configuration.addCompilationCustomizers(createAnnotationTransformer());
        return configuration;
    }

    private CompilationCustomizer createAnnotationImport() {
        String annotationName = Sheet.class.getCanonicalName();
        return new ImportCustomizer().addImports(annotationName);
    }

    private CompilationCustomizer createAnnotationParser() {
        var transformation = new AnnotationParser();
        return new ASTTransformationCustomizer(transformation);
    }

    private CompilationCustomizer createAnnotationTransformer() {
        var transformation = new AnnotationTransformer();
        return new ASTTransformationCustomizer(transformation);
    }

    private static String getAnnotationValue(AnnotationNode annotation) {
        Expression annotationValue = annotation.getMember("value");
        if (annotationValue instanceof ConstantExpression constValue) {
            Object value = constValue.getValue();
            if (value instanceof String str) {
                return str;
            }
        }
        return null;
    }


    @GroovyASTTransformation(phase = CompilePhase.CONVERSION)
    private class AnnotationParser extends ClassCodeVisitorSupport implements ASTTransformation {
        private SourceUnit source;

        @Override
        public void visit(ASTNode[] nodes, SourceUnit source) {
            this.source = source;
            for (ClassNode classNode : source.getAST().getClasses()) {
                visitClass(classNode);
            }
        }

        @Override
        public void visitDeclarationExpression(DeclarationExpression expression) {
            super.visitDeclarationExpression(expression);
            for (var annotation : expression.getAnnotations(SHEET_ANNOTATION_STRING)) {
                String refName = getAnnotationValue(annotation);
                if (refName != null) {
                    int refIndex = dependencies.add(refName);
                    references.put(refName, new Reference(refName, refIndex));
                }
            }
        }

        @Override
        protected SourceUnit getSourceUnit() {
            return source;
        }
    }

    @GroovyASTTransformation(phase = CompilePhase.SEMANTIC_ANALYSIS)
    private class AnnotationTransformer extends ClassCodeVisitorSupport implements ASTTransformation {
        private SourceUnit source;

        @Override
        public void visit(ASTNode[] nodes, SourceUnit source) {
            this.source = source;
            for (ClassNode classNode : source.getAST().getClasses()) {
                visitClass(classNode);
            }
        }

        @Override
        public void visitDeclarationExpression(DeclarationExpression expression) {
            super.visitDeclarationExpression(expression);
            Expression lhs = expression.getLeftExpression();
            // Only single-variable declarations are rewritten; a multiple assignment such as def
            // (a, b) is left as written.
            if (lhs instanceof VariableExpression varExpr) {
                for (var annotation : expression.getAnnotations(SHEET_ANNOTATION_CLASS)) {
                    String refName = getAnnotationValue(annotation);
                    Reference ref = references.get(refName);
                    if (ref != null) {
                        ClassNode typeNode = varExpr.getOriginType();
                        // redirect gives the declared type's class: def yields Object and List
                        // stays List, both of which pass asExpression's check.
                        Class<?> type = typeNode.redirect().getTypeClass();
                        // Replaces the initializer: @Sheet("Costs") def rows becomes def rows =
                        // __import_ref_0 when Costs was given index 0.
                        expression.setRightExpression(ref.asExpression(type));
                        break;
                    }
                }
            }
        }

        @Override
        protected SourceUnit getSourceUnit() {
            return source;
        }
    }

    private static class Reference implements Closeable {
        private final String name;
        private final int index;
        private Closeable closeableResource;

        public Reference(String name, int index) {
            this.name = name;
            this.index = index;
        }

        /**
         * Built from the index alone, so the variable name is a valid identifier whatever
         * characters the sheet name holds.
         */
        public String importName() {
            return String.format("__import_ref_%d", index);
        }

        public Expression asExpression(Class<?> type) {
            // Only types that a List can be assigned to, such as Object, Collection or List, are
            // accepted; a declaration typed String makes the compile fail.
            if (!type.isAssignableFrom(List.class)) {
                String msg = String.format("%s can't be used as a sheet reference with type %s", name, type);
                throw new RuntimeException(msg);
            }
            return new VariableExpression(importName());
        }

        public void addToBinding(Binding binding, TableDependencyManager dependencies) throws IOException {
            TableManager table = dependencies.getResolved(index, name);

            RawDataCache rawData = table.getRawData();
            // With raw data the variable holds the open stream itself. Otherwise the cached rows
            // are copied into memory, converted by GroovyUtils.tableAsMapList and the reader
            // closed at once.
            if (rawData != null) {
                // The raw data stream stays open until close() is called
                closeableResource = rawData.getStream();
                binding.setVariable(importName(), closeableResource);
            } else {
                try (var reader = table.getTableCache()) {
                    List<List<Object>> tableRows = new ArrayList<>();
                    reader.forEachRow(row -> tableRows.add(row), true);
                    binding.setVariable(importName(), GroovyUtils.tableAsMapList(tableRows));
                }
            }
        }

        @Override
        public void close() {
            if (closeableResource != null) {
                try {
                    closeableResource.close();
                } catch (IOException ex) {
                    // Ignore
                }
                // Cleared so a second close does nothing; errors from closing are dropped.
                closeableResource = null;
            }
        }
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.LOCAL_VARIABLE)
    public @interface Sheet {
        String value();
    }
}
