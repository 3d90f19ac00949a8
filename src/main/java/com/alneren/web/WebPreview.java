package com.alneren.web;

import com.alneren.ErrorHandler;
import com.alneren.JenkinsUtils;
import com.alneren.views.View;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.openqa.selenium.Alert;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

public class WebPreview implements Serializable {

    private static final long serialVersionUID = 2563229752618413778L;

    private static final int DOM_QUERY_IFRAME_DEPTH = 3;

    private static final Pattern FRAME_PATTERN = Pattern.compile("\\x01I?FRAME(?![^\\x01-\\x1F<>])");

    private static final Pattern ATTR_PATTERN = Pattern.compile("(-?\\d+),(-?\\d+),(\\d+),(\\d+)([^\\x01<>]*)(.*)",
        Pattern.DOTALL);

    private byte[] screenshot;
    private String dom;
    private String error;
    private String variables;
    private String metadata;

    public static WebPreview create(WebDriver driver, RuntimeException error, WebContext context) {
        try {
            // WebPreview constructor gathers various objects, any of which can throw a RuntimeException:
            return new WebPreview(driver, error, context);
        } catch (RuntimeException ex) {
            // If we've already been given an error, that's the one we should re-throw (not this one):
            throw error != null ? error : ex;
        }
    }

    public WebPreview(WebDriver driver, RuntimeException error, WebContext context) {
        this.error = getErrorMessage(error);
        this.variables = gatherVariables(context);

        JSONObject metadata = gatherMetadata(driver, context);
        this.metadata = metadata != null ? metadata.toString() : null;

        if (metadata == null || !metadata.containsKey("alert")) {
            // If there's an alert present, any additional driver interaction will throw an UnhandledAlertException:
            if (driver instanceof TakesScreenshot) {
                this.screenshot = ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES);
            }

            int[] frameCounter = new int[DOM_QUERY_IFRAME_DEPTH];
            this.dom = queryDomTree(driver, 0, 0, 0, frameCounter);
        }
    }

    public void renderView(View.OutputSupplier outputSupplier) throws IOException {
        if (screenshot != null) {
            try (OutputStream stream = outputSupplier.get("png", "image/png", "root")) {
                IOUtils.write(screenshot, stream);
            }
        }

        if (dom != null) {
            try (OutputStream stream = outputSupplier.get("txt", "text/plain", "dom")) {
                IOUtils.write(dom.getBytes(StandardCharsets.UTF_8), stream);
            }
        }

        if (error != null) {
            ErrorHandler handler = new ErrorHandler(new RuntimeException(error), "Web Preview Failed", null);
            handler.renderView(outputSupplier, "error");
        }

        if (variables != null) {
            try (OutputStream stream = outputSupplier.get("json", "application/json", "variables")) {
                IOUtils.write(variables, stream, StandardCharsets.UTF_8);
            }
        }

        if (metadata != null) {
            try (OutputStream stream = outputSupplier.get("json", "application/json", "metadata")) {
                IOUtils.write(metadata, stream, StandardCharsets.UTF_8);
            }
        }
    }

    private static String getErrorMessage(RuntimeException error) {
        if (error == null) {
            return null;
        }
        return ErrorHandler.messageFromException(error);
    }

    private static String gatherVariables(WebContext context) {
        if (context == null) {
            return null;
        }
        Map<String, Object> vars = context.getVariables().globalScope();
        return JenkinsUtils.encodePreviewVariables(vars).toString();
    }

    private static JSONObject gatherMetadata(WebDriver driver, WebContext context) {
        JSONObject metadata = new JSONObject();
        boolean gotAlert = getAlert(driver, metadata);
        boolean gotIndex = getIndex(context, metadata);
        boolean gotWindows = !gotAlert && getWindowList(driver, metadata);

        return !gotAlert && !gotIndex && !gotWindows ? null : metadata;
    }

    private static boolean getAlert(WebDriver driver, Map<String, Object> metadata) {
        try {
            Alert alert = driver.switchTo().alert();

            Map <String, Object> alertInfo = new HashMap<>();
            alertInfo.put("text", alert.getText());
            try {
                alert.sendKeys("");
                alertInfo.put("interactable", true);
            } catch (ElementNotInteractableException e) {
                alertInfo.put("interactable", false);
            }

            metadata.put("alert", alertInfo);
            return true;
        } catch (NoAlertPresentException Ex) {
            return false;
        }
    }

    private static boolean getIndex(WebContext context, Map<String, Object> metadata) {
        if (context == null) {
            return false;
        }
        List<Integer> index = context.getLastIndex();
        if (index == null) {
            return false;
        }
        metadata.put("index", index);
        return true;
    }

    private static boolean getWindowList(WebDriver driver, Map<String, Object> metadata) {
        Set<String> handles = driver.getWindowHandles();
        if (handles.size() <= 1) {
            return false;
        }

        List<Object> windows = new ArrayList<>();

        String current = driver.getWindowHandle();
        try {
            handles.forEach(handle -> {
                driver.switchTo().window(handle);

                Map<String, Object> window = new HashMap<>();
                window.put("title", driver.getTitle());
                window.put("url", driver.getCurrentUrl());
                window.put("handle", driver.getWindowHandle());
                if (current.equals(driver.getWindowHandle())) {
                    window.put("focused", true);
                }

                windows.add(window);
            });
        } finally {
            driver.switchTo().window(current);
        }

        metadata.put("windows", windows);
        return true;
    }

    private static String queryDomTree(WebDriver driver, int frameDepth, int x, int y, int[] frameCounter) {
        String domString = WebInstance.executeScript(driver, WebScripts.DOM_QUERY, String.class, x, y);

        if (domString.contains("IFRAME") && frameDepth < DOM_QUERY_IFRAME_DEPTH) {
            StringBuilder newDomString = new StringBuilder();
            int lastCopied = 0;

            frameCounter[frameDepth] = 0;
            Matcher frameMatcher = FRAME_PATTERN.matcher(domString);
            for (int i = 0; frameMatcher.find(i); i = frameMatcher.end() - 1) {
                final int DIMENSIONS = '\u000F';
                final int DIMENSIONS_END = '\u002E';

                int attrOffset = frameMatcher.end();
                int attrId = domString.codePointAt(attrOffset);

                int frameNumber = frameCounter[frameDepth];
                if (attrId >= DIMENSIONS && attrId <= DIMENSIONS_END && frameNumber < 255) {
                    Matcher attrMatcher = ATTR_PATTERN.matcher(domString.substring(attrOffset + 1));
                    if (attrMatcher.matches()) {
                        int elementEnd = attrOffset + 1 + attrMatcher.start(6);
                        int frameX = Integer.parseInt(attrMatcher.group(1));
                        int frameY = Integer.parseInt(attrMatcher.group(2));

                        try {
                            driver.switchTo().frame(frameNumber);
                            String frameDom = queryDomTree(driver, frameDepth + 1, frameX, frameY, frameCounter);
                            if(!frameDom.isEmpty()) {
                                newDomString.append(domString.substring(lastCopied, elementEnd));
                                newDomString.append('<').append(frameDom).append('>');
                                lastCopied = elementEnd;
                            }
                        } finally {
                            // Return to the enclosing frame by re-entering the frame path from the top
                            driver.switchTo().defaultContent();
                            for (int fi = 0; fi < frameDepth; ++fi) {
                                driver.switchTo().frame(frameCounter[fi]);
                            }
                        }
                    }
                }

                ++frameCounter[frameDepth];
            }

            newDomString.append(domString.substring(lastCopied));
            return newDomString.toString();
        }

        return domString;
    }
}
