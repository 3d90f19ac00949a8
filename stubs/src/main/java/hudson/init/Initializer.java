// Stand-in for Jenkins core's hudson.init.Initializer: a SezPoz-indexed static void method run at start-up.
package hudson.init;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.java.sezpoz.Indexable;

@Indexable(type = void.class)
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface Initializer {
    InitMilestone after() default InitMilestone.STARTED;
    InitMilestone before() default InitMilestone.COMPLETED;
}
