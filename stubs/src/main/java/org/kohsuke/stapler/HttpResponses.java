// Stand-in for Stapler's org.kohsuke.stapler.HttpResponses: common responses.
package org.kohsuke.stapler;

import java.io.PrintWriter;
import java.io.StringWriter;

public class HttpResponses {
    public static HttpResponse ok() {
        return status(200);
    }

    public static HttpResponse status(int code) {
        return (req, rsp, node) -> rsp.setStatus(code);
    }

    public static HttpResponse errorWithoutStack(int code, String message) {
        return (req, rsp, node) -> rsp.sendError(code, message);
    }

    /**
     * Sends only the message via sendError, where Stapler's error(int, String) also writes a stack
     * trace.
     */
    public static HttpResponse error(int code, String message) {
        return errorWithoutStack(code, message);
    }

    public static HttpResponse error(Throwable cause) {
        return error(500, cause);
    }

    public static HttpResponse error(int code, Throwable cause) {
        StringWriter w = new StringWriter();
        cause.printStackTrace(new PrintWriter(w));
        return (req, rsp, node) -> {
            rsp.setStatus(code);
            rsp.setContentType("text/plain;charset=UTF-8");
            rsp.getWriter().print(w);
        };
    }

    public static HttpResponse redirectTo(String url) {
        return (req, rsp, node) -> rsp.sendRedirect(url);
    }
}
