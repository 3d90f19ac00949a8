/*
 * Presents a stack of variable scopes as one map: the parameter scope at the bottom, the global
 * scope above it, then any scopes pushed by newScope. Lookups search from the newest scope down,
 * writes go only to the newest scope, and the key, value and entry views merge all scopes oldest
 * first. Nested scopes must be closed in reverse order of opening.
 */
package com.alneren.web;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebVariables implements Map<String, Object> {

    private final List<Map<String, Object>> scopes = new ArrayList<>();
    private final Map<String, Object> parameterScope;
    private final Map<String, Object> globalScope;

    public WebVariables(Map<String, ?> parameters) {
        scopes.add(parameterScope = new LinkedHashMap<>(parameters));
        scopes.add(globalScope = new LinkedHashMap<>());
    }

    public Map<String, Object> parameterScope() {
        return parameterScope;
    }

    public Map<String, Object> globalScope() {
        return globalScope;
    }

    /**
     * Closing the returned handle removes whatever scope is on top, not necessarily the one it
     * created, so handles must be closed last-in first-out, as try-with-resources does.
     */
    public Closeable newScope() {
        scopes.add(new LinkedHashMap<>());
        return () -> scopes.remove(scopes.size() - 1);
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty() {
        return scopes.stream().allMatch(scope -> scope.isEmpty());
    }

    @Override
    public boolean containsKey(Object key) {
        return scopes.stream().anyMatch(scope -> scope.containsKey(key));
    }

    @Override
    public boolean containsValue(Object value) {
        return scopes.stream().anyMatch(scope -> scope.containsValue(value));
    }

    @Override
    public Object get(Object key) {
        // A key mapped to null still ends the search, so inner {a=null} over global {a=1} yields
        // null rather than 1.
        for (int i = scopes.size(); i-- > 0; ) {
            Map<String, Object> scope = scopes.get(i);

            Object value = scope.get(key);
            if (value != null || scope.containsKey(key)) {
                return value;
            }
        }

        return null;
    }

    @Override
    public Object put(String key, Object value) {
        // A put inside a nested scope never changes the global or parameter value of the same key;
        // it only shadows it until that scope closes.
        return scopes.get(scopes.size() - 1).put(key, value);
    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> keySet() {
        // A key set in several scopes appears once, at the position of its oldest scope.
        Set<String> keys = new LinkedHashSet<>();
        scopes.forEach(scope -> keys.addAll(scope.keySet()));
        return keys;
    }

    @Override
    public Collection<Object> values() {
        // Unlike keySet, this keeps the values of every scope, so shadowed values are included
        // too.
        Collection<Object> values = new ArrayList<>();
        scopes.forEach(scope -> values.addAll(scope.values()));
        return values;
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        Set<Map.Entry<String, Object>> entries = new LinkedHashSet<>();
        scopes.forEach(scope -> scope.entrySet().forEach(entries::add));
        return entries;
    }
}
