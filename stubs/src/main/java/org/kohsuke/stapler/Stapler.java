// Stand-in for Stapler's org.kohsuke.stapler.Stapler: the request and response the current thread serves
// (null outside a request).
package org.kohsuke.stapler;

public class Stapler {
    private static final ThreadLocal<StaplerRequest2> CURRENT_REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<StaplerResponse2> CURRENT_RESPONSE = new ThreadLocal<>();

    public static StaplerRequest2 getCurrentRequest2() {
        return CURRENT_REQUEST.get();
    }

    public static StaplerResponse2 getCurrentResponse2() {
        return CURRENT_RESPONSE.get();
    }

    /** Sets (or, with nulls, clears) the request the current thread serves. */
    public static void setCurrent(StaplerRequest2 req, StaplerResponse2 rsp) {
        CURRENT_REQUEST.set(req);
        CURRENT_RESPONSE.set(rsp);
    }
}
