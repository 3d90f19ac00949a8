// Stand-in for Stapler's org.kohsuke.stapler.export.Exported: a property served by api/json.
package org.kohsuke.stapler.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exported {
    int visibility() default 1;
    String name() default "";
}
