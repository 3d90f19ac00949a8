// Stand-in for Stapler's org.kohsuke.stapler.ResponseImpl: the response of the current request.
package org.kohsuke.stapler;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

public class ResponseImpl extends HttpServletResponseWrapper implements StaplerResponse2 {
    public ResponseImpl(HttpServletResponse response) {
        super(response);
    }
}
