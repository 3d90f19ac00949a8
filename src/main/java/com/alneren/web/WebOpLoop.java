/*
 * Defines a container step that runs its nested steps once per item of a table source. run
 * evaluates the source and installs a branch iterator. That iterator opens a variable scope,
 * converts the source to an ObjectArray, and before each pass binds either the whole item to var
 * or each column name to its cell. In preview mode, a FileVariable source runs the branch once
 * instead.
 */
package com.alneren.web;

import com.alneren.FileVariable;
import com.alneren.compiler.ObjectArray;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jenkins.model.Jenkins;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

public class WebOpLoop extends WebOpContainer {
    private static final long serialVersionUID = -1652119944394336567L;
    public static final String id = "loop";

    /**
     * Expression for the loop source, which must yield an ObjectArray, a FileVariable or null.
     */
    public final String src;
    /**
     * Optional name for the whole item; when it is empty, columns are bound by their names
     * instead.
     */
    public final String var;

    @DataBoundConstructor
    public WebOpLoop(String src, String var, List<?> ops, Boolean collapse, String label) {
        super(ops, collapse, label);
        this.src = src;
        this.var = var;
    }

    @Override
    public String getDescription() {
        return formatDescription("Loop over %s:", src);
    }

    @Override
    public void run(WebDriver driver, WebContext context) {
        Object src = context.evaluate(this.src, true, false, true);

        if (context.isPreview() && src instanceof FileVariable) {
            context.setBranchIterator(Runnable::run);
        } else {
            context.setBranchIterator(branch -> {
                WebVariables variables = context.getVariables();
                // The scope opened here is closed after the last pass, even when a pass throws.
                try (Closeable scope = variables.newScope()) {
                    // Parsing happens inside the iterator, so an unsupported source type fails
                    // only when the branch is iterated.
                    ObjectArray loopSource = parseSource(src);
                    for (Object loopItem : loopSource) {
                        if (StringUtils.isNotEmpty(var)) {
                            variables.put(var, loopItem);
                        } else if (loopSource.getColumnNames() != null) {
                            List<String> names = loopSource.getColumnNames();
                            // A non-list item binds every column to null. For example, names [a,
                            // b, c] with item [1, 2] bind a=1, b=2 and c=null.
                            List<?> values = loopItem instanceof List ? (List<?>) loopItem : Collections.emptyList();
                            for (int i = 0; i < names.size(); ++i) {
                                String name = names.get(i);
                                Object value = i < values.size() ? values.get(i) : null;
                                variables.put(name, value);
                            }
                        }

                        branch.run();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    @Override
    public boolean isEquivalent(WebOp other) {
        return ((other instanceof WebOpLoop) && src.equals(((WebOpLoop)other).src));
    }

    private static ObjectArray parseSource(Object source) {
        if (source instanceof ObjectArray) {
            return (ObjectArray)source;
        } else if (source == null) {
            return ObjectArray.fromList(Collections.emptyList());
        } else if (source instanceof FileVariable) {
            return ((FileVariable)source).asObjectArray();
        } else {
            throw new RuntimeException("Unsupported loop source");
        }
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() { return "Loop over table"; }

        public List<Descriptor<WebOp>> getOpDescriptors() {
            Jenkins jenkins = Jenkins.getInstanceOrNull();
            if (jenkins == null) {
                return Collections.emptyList();
            }

            return jenkins.getDescriptorList(WebOp.class);
        }

        public Class<?> getOpClass() {
            return WebOp.class;
        }
    }
}
