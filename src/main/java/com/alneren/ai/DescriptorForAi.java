/*
 * Turns a described class into a tool definition in the function-calling JSON format, and runs the
 * tool when it is called. The class supplies everything by reflection: its public static "id"
 * field gives the tool name, its AiDescription annotations give descriptions, and its public
 * @DataBoundConstructor gives the arguments. registerTool builds a JSON schema from the
 * constructor's parameters. evaluate matches incoming JSON keys to those same parameter names,
 * builds an instance and stores the String from its get().
 */
package com.alneren.ai;

import com.alneren.JsonHelper;

import hudson.model.Describable;
import hudson.model.Descriptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;

/*
 * Describes a function that the AI can call: the described class has a static "id" field, an
 * @AiDescription, and a @DataBoundConstructor whose parameters are the function's arguments.
 */
public abstract class DescriptorForAi<T extends Describable<T> & Supplier<String>> extends Descriptor<T> {

	/**
	 * Runtime retention is needed because the annotations are read by reflection in registerTool
	 * and getDescription.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.PARAMETER })
	public @interface AiDescription {
		String value();
	}

	public void registerTool(JSONArray tools) {
		JSONObject properties = new JSONObject();
		JSONArray required = new JSONArray();
		// Reflected parameter names match the JSON keys only when class files keep them (javac
		// -parameters); otherwise they read arg0, arg1 and so on.
		for (Parameter parm : getConstructor().getParameters()) {
			properties.put(parm.getName(), createTypeDefinition(parm.getType(), null, getDescription(parm)));
			// Every constructor parameter is listed as required.
			required.add(parm.getName());
		}

		JSONObject parameters = new JSONObject();
		parameters.put("type", "object");
		parameters.put("properties", properties);
		parameters.put("required", required);

		AiDescription description = clazz.getAnnotation(AiDescription.class);
		// The tool name comes from the static id field; a missing class description simply leaves
		// "description" out.
		tools.add(createToolDefinition(getToolId(), description != null ? description.value() : null, parameters));
	}

	public void evaluate(String id, JSONObject parms, AtomicReference<String> output, BiConsumer<String, Object> callback) throws ReflectiveOperationException {
		Constructor<?> constructor = getConstructor();
		Parameter[] constructorParms = constructor.getParameters();
		Object[] args = new Object[constructorParms.length];
		for (int i = 0; i < args.length; i++) {
			// Arguments are looked up by parameter name and placed in constructor order; an absent
			// key gives opt() null, which is passed to the coercion as is.
			args[i] = JsonHelper.coerce(parms.opt(constructorParms[i].getName()), constructorParms[i].getType());
		}
		// The cast checks that the new object is of the described class; the output holds only the
		// string from its get().
		output.set(clazz.cast(constructor.newInstance(args)).get());
	}

	/**
	 * Builds a schema recursively, for example int[] gives
	 * {"type":"array","items":{"type":"integer"}}, while a List with no itemType gets string
	 * items.
	 */
	public static JSONObject createTypeDefinition(Class<?> type, Class<?> itemType, String description) {
		JSONObject definition = new JSONObject();
		String typeName = getTypeName(type);
		definition.put("type", typeName);
		if (typeName.equals("array")) {
			// The item type is chosen in order: the itemType argument, then an array's component
			// type, then String, since a Collection's element type is not available at runtime.
			Class<?> items = itemType != null ? itemType : type.isArray() ? type.getComponentType() : String.class;
			definition.put("items", createTypeDefinition(items, null, null));
		}
		if (StringUtils.isNotBlank(description)) {
			definition.put("description", description);
		}
		return definition;
	}

	public static JSONObject createToolDefinition(String name, String description, JSONObject parameters) {
		JSONObject function = new JSONObject();
		function.put("name", name);
		if (StringUtils.isNotBlank(description)) {
			function.put("description", description);
		}
		function.put("parameters", parameters);

		JSONObject tool = new JSONObject();
		tool.put("type", "function");
		tool.put("function", function);
		return tool;
	}

	private static String getTypeName(Class<?> type) {
		// Boxing makes int and Integer map alike; Float, Double and BigDecimal fall through to
		// "number", and char maps to "string".
		Class<?> boxedType = ClassUtils.primitiveToWrapper(type);
		if (boxedType == Boolean.class) {
			return "boolean";
		} else if (boxedType == Integer.class || boxedType == Long.class || boxedType == Short.class || boxedType == Byte.class) {
			return "integer";
		} else if (Number.class.isAssignableFrom(boxedType)) {
			return "number";
		} else if (type.isArray() || Collection.class.isAssignableFrom(type)) {
			return "array";
		} else if (Map.class.isAssignableFrom(type)) {
			return "object";
		} else {
			return "string";
		}
	}

	private String getToolId() {
		try {
			// getField sees only public fields, and get(null) works only for a static one; either
			// failure becomes an IllegalStateException.
			return clazz.getField("id").get(null).toString();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Function has no id: " + clazz.getName(), e);
		}
	}

	private Constructor<?> getConstructor() {
		// Only public constructors are searched, and the first annotated one wins.
		for (Constructor<?> constructor : clazz.getConstructors()) {
			if (constructor.isAnnotationPresent(DataBoundConstructor.class)) {
				return constructor;
			}
		}
		throw new IllegalStateException("Function has no @DataBoundConstructor: " + clazz.getName());
	}

	private String getDescription(Parameter parm) {
		AiDescription description = parm.getAnnotation(AiDescription.class);
		if (description == null) {
			try {
				// Without an annotation on the parameter, a public field of the same name may
				// carry the description.
				description = clazz.getField(parm.getName()).getAnnotation(AiDescription.class);
			} catch (NoSuchFieldException e) {
				// Parameter has no matching field
			}
		}
		return description != null ? description.value() : null;
	}
}
