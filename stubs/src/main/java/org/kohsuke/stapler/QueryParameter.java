// Stand-in for Stapler's org.kohsuke.stapler.QueryParameter: binds a web method parameter to a request parameter.
package org.kohsuke.stapler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface QueryParameter {
    /** Request parameter name; the Java parameter's name when empty. */
    String value() default "";
}
