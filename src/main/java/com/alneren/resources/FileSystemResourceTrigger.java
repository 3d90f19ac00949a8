/*
 * Polls a named file-system resource and reports the paths that match a configured pattern, so the
 * shared checking logic in ResourceTrigger can start a build when a new path appears. The job
 * setup supplies the resource name, the path expression and the polling interval. The resource's
 * trigger manager runs the checks. This class only finds the resource and turns the path
 * expression into a list of matching paths.
 */
package com.alneren.resources;

import com.alneren.Configuration;

import hudson.Extension;
import hudson.model.BuildableItem;
import hudson.model.Item;
import hudson.triggers.TriggerDescriptor;
import hudson.util.ListBoxModel;

import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.kohsuke.stapler.DataBoundConstructor;

public class FileSystemResourceTrigger extends ResourceTrigger<FileSystemResource, Object> {
    public final String location;
    public final String path;

    @DataBoundConstructor
    public FileSystemResourceTrigger(String location, String path, int interval) {
        super(interval);
        this.location = location;
        this.path = path;
    }

    @Override
    protected ResourceTriggerManager<FileSystemResource, Object> getTriggerManager() {
        // Resource.get matches names case-insensitively among resources of this type, and it
        // throws a RuntimeException when none has this name.
        FileSystemResource resource = Resource.get(location, FileSystemResource.class);
        return resource != null ? resource.getTriggerManager() : null;
    }

    @Override
    protected List<String> findMatchingItems(ResourceTriggerManager<FileSystemResource, Object> triggerManager) throws Exception {
        try {
            FileSystemResource resource = triggerManager.getResource();
            // The path is first run through evaluate, which throws NoSuchFileException when the
            // expression fails or produces an empty string. ALL is the wildcard mode that, in
            // ResourceCollector, keeps every path instead of only the newest one.
            List<Path> matches = resource.resolvePaths(evaluate(path), ResourceWildcards.ALL);
            return matches.stream().map(Path::toString).collect(Collectors.toList());
        }
        catch (NoSuchFileException e) {
            // With an empty list, the allMatch test in checkForNewFiles is true, so no build is
            // started and lastMatches becomes empty. A file that shows up again later then counts
            // as new.
            return Collections.emptyList();
        }
    }

    @Extension
    public static final class Descriptor extends TriggerDescriptor {
        public String getDisplayName() {
            return "Build when new file is detected";
        }

        public boolean isApplicable(Item item) {
            // Only buildable items can have builds scheduled, which checkForNewFiles needs.
            return item instanceof BuildableItem;
        }

        public ListBoxModel doFillLocationItems() {
            ListBoxModel items = new ListBoxModel();
            // Fills the location dropdown with the names of the configured FileSystemResource
            // entries, which getTriggerManager later looks up.
            Configuration.get().getResourceNames(FileSystemResource.class).forEach(items::add);
            return items;
        }
    }
}
