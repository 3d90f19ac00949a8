// Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.common.StandardListBoxModel: a drop-down
// of credentials (value = credential id), built fluently.
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.CredentialsMatcher;
import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.model.ItemGroup;
import hudson.util.ListBoxModel;

import java.util.Comparator;
import java.util.List;

import org.springframework.security.core.Authentication;

public class StandardListBoxModel extends ListBoxModel {
    private String currentValue;

    /** Adds the "- none -" entry (value ""). */
    public StandardListBoxModel includeEmptyValue() {
        put("- none -", "");
        return this;
    }

    /** Selects the current value, adding a placeholder entry for it if no credential has that id (yet). */
    public StandardListBoxModel includeCurrentValue(String value) {
        if (value == null || value.isEmpty()) return this;
        currentValue = value;
        boolean found = false;
        for (Option o : this) {
            o.selected = value.equals(o.value);
            found |= o.selected;
        }
        if (!found) add(new Option("- current -", value, true));
        return this;
    }

    /** Adds one credential. */
    public StandardListBoxModel with(StandardCredentials c) {
        if (c != null) put(nameOf(c), c.getId());
        return this;
    }

    /** Adds the credentials of the type that the authentication sees in the context, sorted by name. */
    public StandardListBoxModel includeAs(Authentication authentication, ItemGroup<?> context,
            Class<? extends StandardCredentials> type, List<?> domainRequirements) {
        return includeMatchingAs(authentication, context, type, domainRequirements, CredentialsMatchers.always());
    }

    public StandardListBoxModel includeMatchingAs(Authentication authentication, ItemGroup<?> context,
            Class<? extends StandardCredentials> type, List<?> domainRequirements, CredentialsMatcher matcher) {
        List<? extends StandardCredentials> all = CredentialsProvider.lookupCredentialsInItemGroup(type, context, authentication, domainRequirements);
        all.stream().filter(matcher::matches).sorted(Comparator.comparing(StandardListBoxModel::nameOf)).forEach(this::with);
        return this;
    }

    /** Adds an entry, or renames the entry of the same value (e.g. the current-value placeholder). */
    private void put(String name, String value) {
        for (Option o : this) {
            if (o.value.equals(value)) {
                o.name = name;
                return;
            }
        }
        add(new Option(name, value, value.equals(currentValue)));
    }

    /** The display name: "user/****** (description)" for a username/password, else the description or the id. */
    public static String nameOf(StandardCredentials c) {
        String description = c.getDescription() == null ? "" : c.getDescription().trim();
        if (c instanceof StandardUsernamePasswordCredentials) {
            String user = ((StandardUsernamePasswordCredentials) c).getUsername() + "/******";
            return description.isEmpty() ? user : user + " (" + description + ")";
        }
        return description.isEmpty() ? c.getId() : description;
    }
}
