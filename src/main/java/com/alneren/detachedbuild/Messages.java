/*
 * Provides localized text for the detached build feature by key from the resource bundle tied to
 * this class. Each key has a method that formats the string immediately and an underscore-prefixed
 * twin that returns a Localizable to resolve later.
 */
package com.alneren.detachedbuild;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

@Restricted(value = NoExternalUse.class)
public class Messages {

    /**
     * Resolved once when the class loads and shared by every lookup method.
     */
    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    public static String DetachedBuild_MenuNameWithParameters() {
        return holder.format("DetachedBuild.MenuNameWithParameters");
    }

    public static Localizable _DetachedBuild_MenuNameWithParameters() {
        return new Localizable(holder, "DetachedBuild.MenuNameWithParameters");
    }

    public static String DetachedBuild_TriggersCancelled() {
        return holder.format("DetachedBuild.TriggersCancelled");
    }

    public static Localizable _DetachedBuild_TriggersCancelled() {
        return new Localizable(holder, "DetachedBuild.TriggersCancelled");
    }

    public static String DetachedBuild_MenuName() {
        return holder.format("DetachedBuild.MenuName");
    }

    public static Localizable _DetachedBuild_MenuName() {
        return new Localizable(holder, "DetachedBuild.MenuName");
    }

}
