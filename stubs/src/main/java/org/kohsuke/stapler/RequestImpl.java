// Stand-in for Stapler's org.kohsuke.stapler.RequestImpl: the request as the dispatcher walked it — the objects
// of the URL path, the rest of the path after the web method, the submitted form as JSON, data binding and
// multipart file items.
package org.kohsuke.stapler;

import hudson.model.Describable;
import hudson.util.Secret;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.io.IOUtils;

public class RequestImpl extends HttpServletRequestWrapper implements StaplerRequest2 {
    private final List<Object> ancestors;
    private String restOfPath = "";
    private JSONObject form;

    public RequestImpl(HttpServletRequest request, List<Object> ancestors) {
        super(request);
        this.ancestors = ancestors;
    }

    public void setRestOfPath(String restOfPath) {
        this.restOfPath = restOfPath;
    }

    @Override
    public String getRestOfPath() {
        return restOfPath;
    }

    @Override
    public <T> T findAncestorObject(Class<T> type) {
        for (int i = ancestors.size() - 1; i >= 0; i--) {
            if (type.isInstance(ancestors.get(i))) return type.cast(ancestors.get(i));
        }
        return null;
    }

    /** The form: the "json" parameter of a Jenkins form, or a JSON request body. */
    @Override
    public JSONObject getSubmittedForm() throws ServletException {
        if (form == null) {
            String json = getParameter("json");
            try {
                // A missing int, long or double becomes JSONUtils' transformNumber(0), and a
                // missing boolean becomes false; any other missing value becomes null.
                form = JSONObject.fromObject(json != null ? json : IOUtils.toString(getInputStream(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new ServletException(e);
            }
        }
        return form;
    }

    @Override
    public FileItem<?> getFileItem2(String name) throws ServletException, IOException {
        String type = getContentType();
        if (type == null || !type.startsWith("multipart/")) return null;
        Part part = getPart(name);
        if (part == null) return null;
        DiskFileItem item = DiskFileItem.builder().setFieldName(name).setFileName(part.getSubmittedFileName())
                .setContentType(part.getContentType()).get();
        try (InputStream in = part.getInputStream(); OutputStream out = item.getOutputStream()) {
            in.transferTo(out);
        }
        return item;
    }

    /** Creates an object through its @DataBoundConstructor and @DataBoundSetters, from JSON. */
    @Override
    public <T> T bindJSON(Class<T> type, JSONObject src) {
        try {
            Class<?> actual = type;
            String className = src.optString("$class", src.optString("stapler-class", null));
            if (className != null) actual = Class.forName(className, true, Jenkins.class.getClassLoader());
            Constructor<?> ctor = ClassDescriptor.getDataBoundConstructor(actual);
            String[] names = new ClassDescriptor(actual).loadConstructorParamNames();
            Type[] types = ctor.getGenericParameterTypes();
            Object[] args = new Object[names.length];
            for (int i = 0; i < names.length; i++) args[i] = convert(src.opt(names[i]), types[i]);
            Object o = ctor.newInstance(args);
            // Only @DataBoundSetter methods named setX with one parameter are applied here;
            // Stapler also honours @DataBoundSetter on fields, which this stub leaves unset.
            for (Method m : actual.getMethods()) {
                if (m.isAnnotationPresent(DataBoundSetter.class) && m.getParameterCount() == 1 && m.getName().startsWith("set")) {
                    String name = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
                    if (src.has(name)) m.invoke(o, convert(src.get(name), m.getGenericParameterTypes()[0]));
                }
            }
            return type.cast(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Failed to bind " + type.getName() + " from " + src, e);
        }
    }

    private Object convert(Object value, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (value == null || net.sf.json.util.JSONUtils.isNull(value)) {
            if (raw == boolean.class) return false;
            if (raw == int.class || raw == long.class || raw == double.class) return net.sf.json.util.JSONUtils.transformNumber(0);
            return null;
        }
        if (raw.isInstance(value) && !(value instanceof JSONArray && type instanceof ParameterizedType)) return value;
        String s = value.toString();
        if (raw == String.class) return s;
        if (raw == boolean.class || raw == Boolean.class) return Boolean.valueOf(s);
        if (raw == int.class || raw == Integer.class) return s.isEmpty() ? null : Integer.valueOf(s);
        if (raw == long.class || raw == Long.class) return s.isEmpty() ? null : Long.valueOf(s);
        if (raw == double.class || raw == Double.class) return s.isEmpty() ? null : Double.valueOf(s);
        if (raw == Secret.class) return Secret.fromString(s);
        if (raw.isEnum()) return Enum.valueOf(raw.asSubclass(Enum.class), s);
        // Lists are the only collection this stub builds from a JSON array; array and Set
        // parameters, which Stapler also binds, end in the IllegalArgumentException below.
        if (List.class.isAssignableFrom(raw) && value instanceof JSONArray) {
            Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<>();
            for (Object v : (JSONArray) value) list.add(convert(v, item));
            return list;
        }
        // Nested objects are bound only for Describable types here, while Stapler binds any nested
        // type that has a @DataBoundConstructor.
        if (value instanceof JSONObject && Describable.class.isAssignableFrom(raw)) return bindJSON(raw, (JSONObject) value);
        throw new IllegalArgumentException("Cannot convert " + value + " to " + type);
    }
}
