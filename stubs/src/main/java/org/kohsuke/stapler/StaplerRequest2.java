// Stand-in for Stapler's org.kohsuke.stapler.StaplerRequest2: the current HTTP request, with the submitted
// form as JSON, data binding, the rest of the URL path and the objects the path walked through.
package org.kohsuke.stapler;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.fileupload2.core.FileItem;

public interface StaplerRequest2 extends HttpServletRequest {
    String getRestOfPath();

    <T> T findAncestorObject(Class<T> type);

    JSONObject getSubmittedForm() throws ServletException;

    <T> T bindJSON(Class<T> type, JSONObject src);

    FileItem<?> getFileItem2(String name) throws ServletException, java.io.IOException;
}
