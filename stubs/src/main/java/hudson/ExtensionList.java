// Stand-in for Jenkins core's hudson.ExtensionList: finds the @Extension-annotated classes, fields and methods
// through the SezPoz index javac wrote, and keeps one instance of each.
package hudson;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

public final class ExtensionList {
    private static final Logger LOGGER = Logger.getLogger(ExtensionList.class.getName());

    private ExtensionList() {
    }

    /** Creates every extension; one that fails to load is logged and left out. */
    public static List<Object> loadAll(ClassLoader loader) {
        List<Object> all = new ArrayList<>();
        for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class, loader)) {
            try {
                Object o = instantiate(item);
                if (o != null) all.add(o);
            } catch (Exception | LinkageError e) {
                LOGGER.log(Level.WARNING, "Failed to load extension " + item.className() + " " + item.memberName(), e);
            }
        }
        // Extensions stay in index order here, while Jenkins sorts them by @Extension ordinal,
        // highest first.
        return Collections.unmodifiableList(all);
    }

    private static Object instantiate(IndexItem<Extension, Object> item) throws Exception {
        Object element = item.element();
        if (element instanceof Class) {
            Class<?> c = (Class<?>) element;
            if (Modifier.isAbstract(c.getModifiers())) return null;
            // Only a no-argument constructor works here, while Jenkins builds extensions through
            // Guice, which also accepts @Inject constructors.
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        }
        if (element instanceof Field) {
            Field f = (Field) element;
            f.setAccessible(true);
            return f.get(null);
        }
        Method m = (Method) element;
        m.setAccessible(true);
        return m.invoke(null);
    }
}
