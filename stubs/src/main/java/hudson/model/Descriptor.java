// Stand-in for Jenkins core's hudson.model.Descriptor: the singleton that describes a Describable class and
// keeps its global configuration, persisted as XML in the home folder.
package hudson.model;

import hudson.XmlFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.ParameterizedType;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.servlet.ServletException;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

public abstract class Descriptor<T extends Describable<T>> implements Saveable {
    private static final Logger LOGGER = Logger.getLogger(Descriptor.class.getName());

    public final transient Class<? extends T> clazz;

    protected Descriptor(Class<? extends T> clazz) {
        this.clazz = clazz;
    }

    /** Infers the described class from the class this descriptor is nested in. */
    @SuppressWarnings("unchecked")
    protected Descriptor() {
        Class<?> outer = getClass().getEnclosingClass();
        if (outer == null) {
            // an anonymous or top-level descriptor: take the type argument of Descriptor<T>
            Type t = getClass().getGenericSuperclass();
            while (t instanceof Class) t = ((Class<?>) t).getGenericSuperclass();
            Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            outer = arg instanceof Class ? (Class<?>) arg : (Class<?>) ((ParameterizedType) arg).getRawType();
        }
        this.clazz = (Class<? extends T>) outer;
    }

    public String getId() {
        return clazz.getName();
    }

    public String getDisplayName() {
        return clazz.getSimpleName();
    }

    public Class<T> getT() {
        Type t = getClass().getGenericSuperclass();
        while (t instanceof Class) t = ((Class<?>) t).getGenericSuperclass();
        Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
        return (Class<T>) (arg instanceof Class ? arg : ((ParameterizedType) arg).getRawType());
    }

    public boolean configure(StaplerRequest2 req, JSONObject json) throws FormException {
        // Ignores the submitted form here. Jenkins' default binds the JSON onto this descriptor
        // with bindJSON.
        return true;
    }

    /** Creates an instance from a submitted form, through the @DataBoundConstructor. */
    public T newInstance(StaplerRequest2 req, JSONObject formData) throws FormException {
        return req.bindJSON(clazz, formData);
    }

    protected XmlFile getConfigFile() {
        return new XmlFile(new File(Jenkins.get().getRootDir(), getId() + ".xml"));
    }

    public synchronized void load() {
        XmlFile file = getConfigFile();
        if (file.exists()) {
            try {
                file.unmarshal(this);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to load " + file, e);
            }
        }
    }

    @Override
    public synchronized void save() {
        try {
            getConfigFile().write(this);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to save " + getConfigFile(), e);
        }
    }

    public static class FormException extends Exception {
        private final String formField;

        public FormException(String message, String formField) {
            super(message);
            this.formField = formField;
        }

        public FormException(String message, Throwable cause, String formField) {
            super(message, cause);
            this.formField = formField;
        }

        public String getFormField() {
            return formField;
        }
    }
}
