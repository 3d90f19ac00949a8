// Stand-in for Stapler's org.kohsuke.stapler.ClassDescriptor: reads the @DataBoundConstructor's parameter
// names, which javac keeps with -parameters.
package org.kohsuke.stapler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.util.Arrays;

public final class ClassDescriptor {
    public final Class<?> clazz;

    public ClassDescriptor(Class<?> clazz) {
        this.clazz = clazz;
    }

    public static Constructor<?> getDataBoundConstructor(Class<?> clazz) {
        for (Constructor<?> c : clazz.getConstructors()) {
            if (c.isAnnotationPresent(DataBoundConstructor.class)) return c;
        }
        // With no @DataBoundConstructor this stub falls back to the first public constructor,
        // while Stapler throws NoStaplerConstructorException.
        Constructor<?>[] all = clazz.getConstructors();
        if (all.length == 0) throw new IllegalArgumentException(clazz + " has no public constructor");
        return all[0];
    }

    public String[] loadConstructorParamNames() {
        return Arrays.stream(getDataBoundConstructor(clazz).getParameters()).map(Parameter::getName).toArray(String[]::new);
    }
}
