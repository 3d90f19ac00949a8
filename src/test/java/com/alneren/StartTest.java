/*
 * Starts a bare Jenkins in a temporary home while a root-logger handler records every WARNING or
 * higher. It checks that nothing was logged, that each @Extension in the index was loaded, that
 * Configuration.get gives a value, and that exactly four @Initializer entries are indexed.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import hudson.Extension;
import hudson.init.Initializer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import net.java.sezpoz.Index;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's start loads every extension and runs every initializer of the plugin, with no error. */
class StartTest {

    @TempDir
    Path home;

    @Test
    void startLoadsEveryExtensionAndRunsEveryInitializer() throws Exception {
        List<String> errors = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Levels are compared by their numbers, so SEVERE is recorded too. The thrown part
                // prints as null when the record carries no exception.
                if (r.getLevel().intValue() >= Level.WARNING.intValue()) errors.add(r.getMessage() + " " + r.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The logger with the empty name is the root logger, so records from every logger reach
        // the handler.
        Logger root = Logger.getLogger("");
        root.addHandler(handler);
        Jenkins jenkins = new Jenkins(home.toFile());
        try {
            assertEquals(List.of(), errors);
            int indexed = 0;
            for (Object ignored : Index.load(Extension.class, Object.class)) indexed++;
            // Any extension that failed to load would make the loaded list shorter than the index.
            assertEquals(indexed, jenkins.getExtensionList(Object.class).size());
            assertNotNull(Configuration.get());
            assertEquals(List.of(), errors);
            int initializers = 0;
            for (Object ignored : Index.load(Initializer.class, Void.class)) initializers++;
            assertEquals(4, initializers);
        } finally {
            // The handler is removed so that logging from later tests is not collected into this
            // list.
            root.removeHandler(handler);
            jenkins.cleanUp();
        }
    }
}
