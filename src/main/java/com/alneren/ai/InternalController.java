/*
 * Controller variant with no settings of its own. Its constructors pass straight to Controller,
 * getConfig adds nothing to the base configuration, and its descriptor registers it with Jenkins
 * under the display name "Internal Assistant".
 */
package com.alneren.ai;

import hudson.Extension;

import java.util.List;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;

public class InternalController extends Controller {

    public InternalController() {
    }

    public InternalController(JSONObject config) {
        super(config);
    }

    @DataBoundConstructor
    public InternalController(
            String name,
            String assistantId,
            String instructions,
            List<Object> sourceJobs,
            List<Object> runnableJobs,
            List<Object> vectorStores,
            boolean allowNewTables,
            String directJob) {
        super(name, assistantId, instructions, sourceJobs, runnableJobs, vectorStores, allowNewTables, directJob);
    }

    @Override
    public JSONObject getConfig() {
        // The callback gets the config being built; it adds nothing, so only base properties are
        // returned.
        return super.getConfig(config -> {
            // Place extra configuration properties here
        });
    }

    @Extension
    public static class ControllerDescriptor extends hudson.model.Descriptor<Controller> {

        @Override
        public String getDisplayName() {
            return "Internal Assistant";
        }
    }

}
