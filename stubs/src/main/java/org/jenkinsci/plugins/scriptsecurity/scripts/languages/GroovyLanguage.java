// Stand-in for the script-security plugin's org.jenkinsci.plugins.scriptsecurity.scripts.languages.GroovyLanguage.
package org.jenkinsci.plugins.scriptsecurity.scripts.languages;

import org.jenkinsci.plugins.scriptsecurity.scripts.Language;

public final class GroovyLanguage extends Language {
    private static final GroovyLanguage INSTANCE = new GroovyLanguage();

    public static Language get() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "groovy";
    }

    @Override
    public String getDisplayName() {
        return "Groovy";
    }
}
