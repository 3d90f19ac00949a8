// Stand-in for the role-strategy plugin's com.synopsys.arc.jenkins.plugins.rolestrategy.Macro: a role name
// that calls a macro extension, written "@Name", "@Name:index" or "@Name(param,...)" (or both suffixes).
package com.synopsys.arc.jenkins.plugins.rolestrategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Macro {
    public static final String PREFIX = "@";
    private static final Pattern SYNTAX = Pattern.compile("@(\\w+)(?::(\\d+))?(?:\\((.*)\\))?");

    private final String name;
    private final int index;
    private final List<String> parameters;

    public Macro(String name, int index, List<String> parameters) {
        this.name = name;
        this.index = index;
        this.parameters = Collections.unmodifiableList(parameters);
    }

    public static boolean isMacro(String roleName) {
        return roleName != null && roleName.startsWith(PREFIX);
    }

    /** Parses a macro role name; throws IllegalArgumentException when it is not valid macro syntax. */
    public static Macro parse(String roleName) {
        Matcher m = roleName == null ? null : SYNTAX.matcher(roleName.trim());
        if (m == null || !m.matches()) throw new IllegalArgumentException("Not a macro: " + roleName);
        int index = m.group(2) != null ? Integer.parseInt(m.group(2)) : -1;
        List<String> params = m.group(3) == null || m.group(3).trim().isEmpty() ? Collections.emptyList()
                : Arrays.asList(m.group(3).trim().split("\\s*,\\s*"));
        return new Macro(m.group(1), index, params);
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public List<String> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return PREFIX + name + (index >= 0 ? ":" + index : "") + (parameters.isEmpty() ? "" : "(" + String.join(",", parameters) + ")");
    }
}
