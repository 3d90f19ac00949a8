/*
 * Base class for named connection resources kept in the plugin's Configuration. The static helpers
 * look up, add or replace, and delete entries by name and type. The create and delete helpers each
 * copy the current list, change the copy, then store it back and save, so a failure before the
 * save leaves the configuration as it was. Names are compared case-insensitively, and only among
 * instances of the requested type.
 */
package com.alneren.resources;

import com.alneren.Configuration;

import hudson.model.Describable;
import hudson.util.ListBoxModel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public abstract class Resource implements Describable<Resource> {
    /**
     * Returns the first entry that matches and never returns null. When nothing matches, it throws
     * a RuntimeException naming the missing source.
     */
    public static <T extends Resource> T get(String name, Class<T> type) {
        return Configuration.get().getResources().stream()
                .filter(r -> r.matches(name, type))
                .map(type::cast)
                .findFirst().orElseThrow(() ->
                new RuntimeException("Data source not found: " + name)
        );
    }

    /**
     * A null name means a new entry, so every subclass needs a public no-argument constructor.
     */
    public static <T extends Resource> T getOrEmpty(String name, Class<T> type) throws ReflectiveOperationException {
        if (name == null) {
            return type.getDeclaredConstructor().newInstance();
        }
        return get(name, type);
    }

    /**
     * name is the entry being edited. For a new entry it is null, and since equalsIgnoreCase(null)
     * is false nothing matches and the new entry is appended.
     */
    public static void create(String name, Class<? extends Resource> type, JSONObject config) throws ReflectiveOperationException {
        List<Resource> resources = new ArrayList<>(Configuration.get().getResources());

        // Every subclass needs a constructor that takes a JSONObject.
        Resource resource = type.getDeclaredConstructor(JSONObject.class).newInstance(config);

        boolean replaced = false;
        // Only the first match is replaced, in place, so the list order stays the same.
        for (int i = 0; !replaced && i < resources.size(); i++) {
            Resource existingResource = resources.get(i);
            if (existingResource.matches(name, type)) {
                resources.set(i, resource);
                replaced = true;
            }
        }

        if (!replaced) {
            resources.add(resource);
        }

        // Catches renames that collide. For example, renaming "a" to "B" while "b" already exists
        // gives two matches, and the method throws before anything is saved.
        String newName = resource.getName();
        long matches = resources.stream()
                .filter(r -> r.matches(newName, type)).count();
        if (matches > 1) {
            throw new RuntimeException("Duplicate data source: " + newName);
        }

        Configuration.get().setResources(resources);
        Configuration.get().save();
    }

    /**
     * Removes only the first matching entry, then saves. It throws if no entry matches.
     */
    public static void delete(String name, Class<? extends Resource> type) {
        List<Resource> resources = new ArrayList<>(Configuration.get().getResources());

        for (int i = 0; i < resources.size(); i++) {
            Resource resource = resources.get(i);
            if (resource.matches(name, type)) {
                resources.remove(i);

                Configuration.get().setResources(resources);
                Configuration.get().save();
                return;
            }
        }

        throw new RuntimeException("Data source not found: " + name);
    }

    private boolean matches(String name, Class<? extends Resource> type) {
        // isInstance also accepts subclasses of the requested type.
        return type.isInstance(this) && getName().equalsIgnoreCase(name);
    }

    public abstract String getName();

    public abstract JSONObject getConfig();

    public enum Access {
        READ,
        READWRITE;

        public String id() {
            return name().toLowerCase();
        }

        public static Access fromId(String id) {
            // A null or empty id means READWRITE. An unknown id makes valueOf throw
            // IllegalArgumentException.
            return StringUtils.isEmpty(id) ? READWRITE : valueOf(id.toUpperCase());
        }

        public static ListBoxModel getListBoxModel() {
            ListBoxModel items = new ListBoxModel();
            // The options use the upper-case constant names, which fromId accepts because it
            // upper-cases its input.
            Stream.of(values()).map(Enum::name).forEach(items::add);
            return items;
        }
    }
}
