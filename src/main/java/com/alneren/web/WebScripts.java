/*
 * Loads each bundled JavaScript source once, at class initialization, from the scripts folder
 * beside this class, and exposes it as a string constant for script execution.
 */
package com.alneren.web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class WebScripts {
    public static final String DOM_QUERY = initScript("domQuery.js");
    public static final String GET_TABLE = initScript("getTable.js");
    public static final String MOUSE_CLICK = initScript("mouseClick.js");
    public static final String SCROLL_ELEMENT = initScript("scrollElement.js");

    private static String initScript(String name) {
        try {
            try (InputStream stream = WebScripts.class.getResourceAsStream("scripts/" + name)) {
                String script = IOUtils.toString(stream, StandardCharsets.UTF_8);
                // Turns every "// return" marker into a live return statement, so a script run as
                // a function body yields a value.
                return script.replace("// return", "return");
            }
        } catch (IOException e) {
            // Thrown from a static initializer, this makes the class itself fail to load.
            throw new IllegalStateException("Unable to load script: " + name, e);
        }
    }
}
