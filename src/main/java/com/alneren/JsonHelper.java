/*
 * Converts objects to and from json-lib JSON and pretty-prints JSON for reading. Serializing
 * copies each non-null public field of an object into a JSONObject. It uses a shared JsonConfig
 * whose processors recurse into nested AssistantOp, FileOp and WebOp values and write Secrets in
 * encrypted form. Deserializing reads the "id" key and finds the matching class among Jenkins's
 * registered descriptors for the requested base type. It then calls that class's public
 * constructor with arguments taken from same-named keys after coercion. Failures while rebuilding
 * are logged and give null, and the list variants leave those nulls out.
 */
package com.alneren;

import com.alneren.ai.AssistantOp;
import com.alneren.filemanager.FileOp;
import com.alneren.web.WebOp;

import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.util.Secret;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;
import net.sf.json.processors.JsonValueProcessorMatcher;
import net.sf.json.util.JSONUtils;

import org.kohsuke.stapler.ClassDescriptor;

public class JsonHelper {
    private static final Logger LOGGER = Logger.getLogger(JsonHelper.class.getName());
    /**
     * Built once at class load. toJson passes it to every element call, and its processors call
     * back into toJson, so nested op objects follow the same public-field rule.
     */
    private static final JsonConfig CONFIG = initJsonConfig();
    /**
     * Id-to-class maps keyed by base type; touched only inside the synchronized getClassFromId,
     * since HashMap has no locking of its own.
     */
    private static final Map<Class<?>, Map<String, Class<?>>> idMaps = new HashMap<>();

    public static <T extends Describable<T>> List<T> fromJson(JSONArray json, Class<T> baseType) {
        // Each element goes through the single-object overload. Elements without an id, or whose
        // construction fails, come back null and are left out instead of aborting the list.
        return fromJson(json, j -> fromJson(j, baseType));
    }

    public static <T extends Describable<T>> List<T> fromJson(JSONArray json, Function<JSONObject,T> builder){
        List<T> list = new ArrayList<>();
        // A null array yields an empty list, whereas toJson(List) maps null to null.
        if (json != null) {
            for (int i=0; i<json.size(); i++) {
                T listItem = builder.apply(json.getJSONObject(i));
                if (listItem != null){
                    list.add(listItem);
                }
            }
        }
        return list;
    }

    public static <T extends Describable<T>> T fromJson(JSONObject json, Class<T> baseType) {
        try {
            // parse ID field
            if (json == null) {
                // Thrown inside the try, so it is caught below, logged as SEVERE and turned into a
                // null return like any other failure.
                throw new NullPointerException("JSON serialization is null");
            }
            // A missing id is not treated as an error: it returns null without logging.
            if (!json.has("id")){
                return null;
            }
            String id = json.getString("id");
            // Unknown ids end in the IllegalArgumentException below and so in a logged null. This
            // includes every id of a base type whose first lookup ran while Jenkins was not
            // available.
            Class<?> classType = getClassFromId(id, baseType);
            if (classType == null) {
                throw new IllegalArgumentException("Unrecognized id in JSON serialization: " + id);
            }

            // find first public constructor and read its
            // param names through the stapler class descriptor
            Constructor<T> constructor = (Constructor<T>) classType.getConstructors()[0];
            // Names come from Stapler's ClassDescriptor and are paired with the parameter types of
            // getConstructors()[0] purely by index, so both must describe the same constructor.
            // The JDK gives getConstructors() no defined order.
            String[] names = new ClassDescriptor(classType).loadConstructorParamNames();
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[names.length];
            for (int i=0; i<names.length; i++) {
                // Absent keys give null from opt, which coerce turns into null or a primitive
                // zero. For example, {"id":"X","count":"7"} with an int count parameter passes
                // Integer 7, and with no count key passes 0.
                Object argValue = json.opt(names[i]);
                argValue = coerce(argValue, types[i]);
                args[i] = argValue;
            }

            // now build an instance using the parsed param values for the object
            return constructor.newInstance(args);
        }
        catch (ReflectiveOperationException | RuntimeException e) {
            // any reflection issues due to the dynamic creation of the object
            // from JSON will throw an Exception and we should return null
            // so our consuming logic can make a decision about what to do
            LOGGER.log(Level.SEVERE, "Unable to construct object from JSON", e);
            return null;
        }
    }

    /**
     * Converts a JSON value to a parameter type. A value already of that type passes through, so
     * "" stays "" for a String parameter. Otherwise empty text becomes null, and only Secret,
     * String and Integer targets get a conversion; a bad Integer such as "abc" becomes null.
     */
    public static <T> T coerce(Object value, Class<T> type) {
        if (type.isPrimitive()) {
            // coerce to the wrapper type and fall back to the primitive default
            Object defaultValue = Array.get(Array.newInstance(type, 1), 0);
            Object boxed = coerce(value, defaultValue.getClass());
            return (T) (boxed != null ? boxed : defaultValue);
        }
        // json-lib null markers count as Java null here.
        value = JSONUtils.isNull(value) ? null : value;
        if (value != null && !type.isInstance(value)) {
            String stringValue = value.toString();
            if (stringValue.isEmpty()) {
                value = null;
            } else if (type == Secret.class) {
                value = Secret.fromString(stringValue);
            } else if (type == String.class) {
                value = stringValue;
            } else if (type == Integer.class) {
                try {
                    value = Integer.parseInt(stringValue);
                } catch (NumberFormatException e) {
                    value = null;
                }
            }
        }
        return type.cast(value);
    }

    public static JSONArray toJson(List<?> list) {
        // The method reference binds to toJson(Object), so each element is serialized through its
        // public fields.
        return toJson(list, JsonHelper::toJson);
    }

    public static <T> JSONArray toJson(List<T> list, Function<T, JSONObject> builder) {
        if (list == null){
            return null;
        }
        JSONArray json = new JSONArray();
        for (T item : list) {
            json.add(builder.apply(item));
        }
        return json;
    }

    public static JSONObject toJson(Object object) {
        if (object == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        Class<?> classType = object.getClass();
        // getFields lists public fields only, inherited and static ones included. A public static
        // id field is therefore written as the "id" key that fromJson reads back, while private
        // state is never written.
        for (Field field : classType.getFields()) {
            try {
                String name = field.getName();
                Object value = field.get(object);
                // Null fields are omitted rather than written as JSON null, so on reading they
                // reach coerce as absent keys.
                if (value != null) {
                    json.element(name, value, CONFIG);
                }
            } catch (IllegalAccessException e) {
                // ignore issue with serializing this field; not a big deal
            }
        }
        return json;
    }

    private static String getIdFromClass(Class<?> classType) {
        try {
            // For a static field the get argument is ignored. If the field is missing, not public
            // or an instance field (get then rejects the Class argument), the simple class name
            // serves as the id.
            return classType.getField("id").get(classType).toString();
        } catch (IllegalArgumentException | IllegalAccessException
                | NoSuchFieldException | SecurityException e) {
            return classType.getSimpleName();
        }
    }

    /**
     * Builds the map for a base type once and caches it even when empty. A later descriptor
     * producing the same id replaces the earlier one.
     */
    private synchronized static <T extends Describable<T>> Class<?> getClassFromId(String id, Class<T> baseType) {
        Map<String, Class<?>> idMap = idMaps.get(baseType);
        if (idMap == null) {
            idMap = new HashMap<>();
            idMaps.put(baseType, idMap);
            Jenkins jenkins = Jenkins.getInstanceOrNull();
            if (jenkins != null) {
                for (Descriptor<T> d : jenkins.getDescriptorList(baseType)) {
                    idMap.put(getIdFromClass(d.clazz), d.clazz);
                }
            }
        }
        return idMap.get(id);
    }

    private static JsonConfig initJsonConfig() {
        JsonConfig config = new JsonConfig();
        // Both hooks call toJson, so an op is nested the same way as a field value or as an array
        // element.
        JsonValueProcessor objectProcessor = new JsonValueProcessor() {
            @Override
            public Object processArrayValue(Object value, JsonConfig jsonConfig) {
                return toJson(value);
            }
            @Override
            public Object processObjectValue(String key, Object value, JsonConfig jsonConfig) {
                return toJson(value);
            }
        };
        // Secrets are written as their encrypted value; coerce turns that text back through
        // Secret.fromString.
        JsonValueProcessor secretProcessor = new JsonValueProcessor() {
            @Override
            public Object processArrayValue(Object value, JsonConfig jsonConfig) {
                return ((Secret) value).getEncryptedValue();
            }
            @Override
            public Object processObjectValue(String key, Object value, JsonConfig jsonConfig) {
                return ((Secret) value).getEncryptedValue();
            }
        };
        config.registerJsonValueProcessor(AssistantOp.class, objectProcessor);
        config.registerJsonValueProcessor(FileOp.class, objectProcessor);
        config.registerJsonValueProcessor(WebOp.class, objectProcessor);
        config.registerJsonValueProcessor(Secret.class, secretProcessor);
        // The default matcher only hits exact registered classes. This one maps any subclass or
        // implementation of the four types to its registered key, checked in the order shown, and
        // returns null for anything else so default conversion applies.
        config.setJsonValueProcessorMatcher(new JsonValueProcessorMatcher() {
            @Override
            public Object getMatch(Class target, Set set) {
                if (AssistantOp.class.isAssignableFrom(target)) {
                    return AssistantOp.class;
                }
                if (FileOp.class.isAssignableFrom(target)) {
                    return FileOp.class;
                }
                if (WebOp.class.isAssignableFrom(target)) {
                    return WebOp.class;
                }
                if (Secret.class.isAssignableFrom(target)) {
                    return Secret.class;
                }
                return null;
            }
        });
        return config;
    }

    // convert result from JSONObject as String for readability
    public static String toString(Object value) {
        return toString(value, "");
    }

    // convert result from JSONObject as String for readability
    public static String toString(Object value, String indent) {
        // Objects print one key per line, each level indented four spaces more than its enclosing
        // brace.
        if (value instanceof JSONObject map) {
            if (map.size() == 0) {
                return "{}";
            }
            StringBuffer sb = new StringBuffer("{\n");
            String newIndent = indent + "    ";
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) map.entrySet()) {
                // The buffer starts as "{\n" with length 2, so a separator goes before every entry
                // except the first.
                if (sb.length() > 2) {
                    sb.append(",\n");
                }
                sb.append(newIndent);
                sb.append(JSONUtils.quote(entry.getKey()));
                sb.append(": ");
                sb.append(toString(entry.getValue(), newIndent));
            }
            sb.append('\n');
            sb.append(indent);
            sb.append("}");
            return sb.toString();
        }

        if (value instanceof JSONArray array) {
            if (array.isEmpty()) {
                return "[]";
            }
            // Arrays stay on one line joined by ", ", and objects inside them use the current
            // indent. {"a":1,"b":[2,3]} prints as {, then "a": 1, and "b": [2, 3] each indented
            // four spaces, then }.
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < array.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(toString(array.get(i), indent));
            }
            sb.append("]");
            return sb.toString();
        }

        return JSONUtils.valueToString(value);
    }
}
