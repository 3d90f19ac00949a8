/*
 * Typed accessors for the plugin's localized texts, all backed by one ResourceBundleHolder bound
 * to this class. Each key has two forms. The plain method formats the text at once, while the
 * underscore-prefixed one returns a Localizable holding the holder, key and arguments. That
 * Localizable resolves them only when rendered, so the text follows the locale in effect at
 * display time. The access-modifier annotation limits use to this plugin's own code.
 */
package com.alneren;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Convenience class for looking up messages in Messages.properties
 */
@Restricted(NoExternalUse.class)
public class Messages {
    /**
     * Loaded once in the static initializer and shared by every accessor and every Localizable
     * they create.
     */
    private static final ResourceBundleHolder holder;
    static {
        holder = ResourceBundleHolder.get(Messages.class);
    }

    public static String OnDemandProperty_DisplayName() {
        // Each key string must match a bundle entry exactly; the method name mirrors it with the
        // dot turned into an underscore.
        return holder.format("OnDemandProperty.DisplayName");
    }
    /**
     * @see #OnDemandProperty_DisplayName()
     */
    public static Localizable _OnDemandProperty_DisplayName() {
        return new Localizable(holder, "OnDemandProperty.DisplayName");
    }

    public static String RunModifierProperty_DisplayName() {
        return holder.format("RunModifierProperty.DisplayName");
    }
    /**
     * @see #RunModifierProperty_DisplayName()
     */
    public static Localizable _RunModifierProperty_DisplayName() {
        return new Localizable(holder, "RunModifierProperty.DisplayName");
    }

    public static String DataPreview_DisplayName() {
        return holder.format("DataPreview.DisplayName");
    }
    /**
     * @see #DataPreview_DisplayName()
     */
    public static Localizable _DataPreview_DisplayName() {
        return new Localizable(holder, "DataPreview.DisplayName");
    }

    public static String DependencyViewProperty_DisplayName() {
        return holder.format("DependencyViewProperty.DisplayName");
    }
    /**
     * @see #DependencyViewProperty_DisplayName()
     */
    public static Localizable _DependencyViewProperty_DisplayName() {
        return new Localizable(holder, "DependencyViewProperty.DisplayName");
    }

    public static String DataBuilder_DisplayName() {
        return holder.format("DataBuilder.DisplayName");
    }
    /**
     * @see #DataBuilder_DisplayName()
     */
    public static Localizable _DataBuilder_DisplayName() {
        return new Localizable(holder, "DataBuilder.DisplayName");
    }

    public static String AiAssistantBuilder_DisplayName() {
        return holder.format("AiAssistantBuilder.DisplayName");
    }
    /**
     * @see #AiAssistantBuilder_DisplayName()
     */
    public static Localizable _AiAssistantBuilder_DisplayName() {
        return new Localizable(holder, "AiAssistantBuilder.DisplayName");
    }

    public static String AiAssistant_CauseDescription() {
        return holder.format("AiAssistant.CauseDescription");
    }
    /**
     * @see #AiAssistant_CauseDescription()
     */
    public static Localizable _AiAssistant_CauseDescription() {
        return new Localizable(holder, "AiAssistant.CauseDescription");
    }

    public static String JobAuthProperty_DisplayName() {
        return holder.format("JobAuthProperty.DisplayName");
    }
    /**
     * @see #JobAuthProperty_DisplayName()
     */
    public static Localizable _JobAuthProperty_DisplayName() {
        return new Localizable(holder, "JobAuthProperty.DisplayName");
    }

    public static String AiAssistant_CauseDescriptionForUser(
            Object arg0) {
        // arg0 is substituted into the message's first placeholder at the moment the text is
        // formatted.
        return holder.format("AiAssistant.CauseDescriptionForUser", arg0);
    }
    /**
     * @see #AiAssistant_CauseDescriptionForUser(Object)
     */
    public static Localizable _AiAssistant_CauseDescriptionForUser(
            Object arg0) {
        // The argument is kept inside the Localizable and formatted only when it is rendered, not
        // when this is called.
        return new Localizable(holder, "AiAssistant.CauseDescriptionForUser", arg0);
    }

    public static String ComputerAuthProperty_PrivateNodeError() {
        return holder.format("ComputerAuthProperty.PrivateNodeError");
    }
    /**
     * @see #ComputerAuthProperty_PrivateNodeError()
     */
    public static Localizable _ComputerAuthProperty_PrivateNodeError() {
        return new Localizable(holder, "ComputerAuthProperty.PrivateNodeError");
    }

    public static String DateParameterDefinition_DisplayName() {
        return holder.format("DateParameterDefinition.DisplayName");
    }
    /**
     * @see #DateParameterDefinition_DisplayName()
     */
    public static Localizable _DateParameterDefinition_DisplayName() {
        return new Localizable(holder, "DateParameterDefinition.DisplayName");
    }

    public static String FileManagerBuilder_DisplayName() {
        return holder.format("FileManagerBuilder.DisplayName");
    }
    /**
     * @see #FileManagerBuilder_DisplayName()
     */
    public static Localizable _FileManagerBuilder_DisplayName() {
        return new Localizable(holder, "FileManagerBuilder.DisplayName");
    }

    public static String WebBuilder_DisplayName() {
        return holder.format("WebBuilder.DisplayName");
    }
    /**
     * @see #WebBuilder_DisplayName()
     */
    public static Localizable _WebBuilder_DisplayName() {
        return new Localizable(holder, "WebBuilder.DisplayName");
    }

    public static String ComputerAuthProperty_DisplayName() {
        return holder.format("ComputerAuthProperty.DisplayName");
    }
    /**
     * @see #ComputerAuthProperty_DisplayName()
     */
    public static Localizable _ComputerAuthProperty_DisplayName() {
        return new Localizable(holder, "ComputerAuthProperty.DisplayName");
    }

    public static String RestrictBuildersProperty_RestrictedError(
            Object arg0) {
        return holder.format("RestrictBuildersProperty.RestrictedError", arg0);
    }
    /**
     * @see #RestrictBuildersProperty_RestrictedError(Object)
     */
    public static Localizable _RestrictBuildersProperty_RestrictedError(
            Object arg0) {
        return new Localizable(holder, "RestrictBuildersProperty.RestrictedError", arg0);
    }

    public static String ResourceTriggerCause_CauseDescription(
            Object arg0) {
        return holder.format("ResourceTriggerCause.CauseDescription", arg0);
    }
    /**
     * @see #ResourceTriggerCause_CauseDescription(Object)
     */
    public static Localizable _ResourceTriggerCause_CauseDescription(
            Object arg0) {
        return new Localizable(holder, "ResourceTriggerCause.CauseDescription", arg0);
    }

    public static String RestrictBuildersProperty_DisplayName() {
        return holder.format("RestrictBuildersProperty.DisplayName");
    }
    /**
     * @see #RestrictBuildersProperty_DisplayName()
     */
    public static Localizable _RestrictBuildersProperty_DisplayName() {
        return new Localizable(holder, "RestrictBuildersProperty.DisplayName");
    }

    public static String GroovyBuilder_DisplayName() {
        return holder.format("GroovyBuilder.DisplayName");
    }
    /**
     * @see #GroovyBuilder_DisplayName()
     */
    public static Localizable _GroovyBuilder_DisplayName() {
        return new Localizable(holder, "GroovyBuilder.DisplayName");
    }

    public static String ArtifactImport_DisplayName() {
        return holder.format("ArtifactImport.DisplayName");
    }
    /**
     * @see #ArtifactImport_DisplayName()
     */
    public static Localizable _ArtifactImport_DisplayName() {
        return new Localizable(holder, "ArtifactImport.DisplayName");
    }

}
