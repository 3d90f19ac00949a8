// Stand-in for Stapler's org.kohsuke.stapler.HttpResponse: an object that writes an HTTP response.
package org.kohsuke.stapler;

import jakarta.servlet.ServletException;

import java.io.IOException;

public interface HttpResponse {
    void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException, ServletException;
}
