/*
 * Browser step that uploads a file variable through a file input located by an XPath expression.
 * It copies the variable's contents to a temporary file with the same extension and types that
 * file's path into the element.
 */
package com.alneren.web;

import com.alneren.FileVariable;
import com.alneren.TemporaryFile;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

public class WebOpUpload extends WebOp {
    private static final long serialVersionUID = 6757511874560041537L;
    public static final String id = "upload";

    public final String file;
    public final String xpath;

    @DataBoundConstructor
    public WebOpUpload(String file, String xpath, String label) {
        super(label);
        this.file = file;
        this.xpath = xpath;
    }

    @Override public String getDescription() {
        return formatDescription("Upload file to %s", xpath);
    }

    @Override public void run(WebDriver driver, WebContext context) {
        Object file = context.evaluate(this.file, true, false, false);
        List<By> xpath = context.evaluateAsXPath(this.xpath);

        // The type check runs in preview too, so a wrong value fails even though preview uploads
        // nothing.
        if (!(file instanceof FileVariable))
            throw new RuntimeException("File parameter expected");

        if (!context.isPreview()) {
            try {
                FileVariable srcFile = (FileVariable) file;

                String srcExt = srcFile.getFileExt();

                // Keeps the source extension so the browser sees a file of the same type; an
                // extension of "pdf" gives the suffix ".pdf".
                TemporaryFile tmpFile = new TemporaryFile("." + srcExt);
                // The temporary file is closed when the context closes, not here, because the
                // browser may read it after this step has returned.
                context.onClose(() -> tmpFile.close());

                try (InputStream srcStream = srcFile.read()) {
                    tmpFile.copyFromStream(srcStream);
                }

                // Typing a path into a file input is how Selenium selects a file for upload.
                findElement(driver, xpath, element -> element.sendKeys(tmpFile.toString()));
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override public String getDisplayName() {
            return "Upload file";
        }
    }
}
