/*
 * Browser step that opens a URL, adding a scheme or resolving a relative address against the
 * current page as needed.
 */
package com.alneren.web;

import hudson.Extension;
import hudson.model.Descriptor;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.WebDriver;

public class WebOpUrl extends WebOp {
    private static final long serialVersionUID = 7313867020690446119L;
    public static final String id = "url";

    public final String url;

    @DataBoundConstructor
    public WebOpUrl(String url, String label) {
        super(label);
        this.url = url;
    }

    @Override public String getDescription() {
        return formatDescription("Open %s", url);
    }

    @Override public void run(WebDriver driver, WebContext context) {
        String newUrl = context.evaluateAsString(this.url);
        String currentUrl = driver.getCurrentUrl();

        // Any text containing "://" is treated as absolute and opened as it is.
        if (newUrl.contains("://")) {
            // Do nothing - url already has a protocol
        } else if (StringUtils.isEmpty(currentUrl) || currentUrl.startsWith("data:")) {
            while (newUrl.startsWith("/"))
                newUrl = newUrl.substring(1);
            newUrl = "http://" + newUrl;
        } else {
            String resolve = "return new URL(arguments[0], arguments[1]).toString();";
            newUrl = WebInstance.executeScript(driver, resolve, String.class, newUrl, currentUrl);
        }

        driver.get(newUrl);
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override public String getDisplayName() {
            return "Open URL";
        }
    }
}
