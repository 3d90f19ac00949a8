// Stand-in for Stapler's org.kohsuke.stapler.StaplerResponse2: the current HTTP response.
package org.kohsuke.stapler;

import jakarta.servlet.http.HttpServletResponse;

public interface StaplerResponse2 extends HttpServletResponse {
}
