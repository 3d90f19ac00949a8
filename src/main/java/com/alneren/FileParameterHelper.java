/*
 * Connects Jenkins file parameters to the build environment and gives a way to read them. For
 * freestyle builds, a run listener finds parameters whose names start with "Files/". If there are
 * any, it returns an environment that maps each name, without that prefix, to the parameter's file
 * location resolved against the workspace, and that removes the workspace's Files directory at
 * teardown. The static read method prefers the workspace copy of a parameter's file and falls back
 * to the parameter's own uploaded item.
 */
package com.alneren;

import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.Build;
import hudson.model.BuildListener;
import hudson.model.Environment;
import hudson.model.FileParameterValue;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.Run;
import hudson.model.listeners.RunListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@Extension
public class FileParameterHelper extends RunListener<Build<?, ?>>
{
    /**
     * Exposes file parameters named "Files/..." as environment variables holding their workspace paths, and
     * deletes the workspace's Files folder when the build environment is torn down.
     */
    @Override
    public Environment setUpEnvironment(final AbstractBuild build, Launcher launcher, BuildListener listener)
            throws IOException, InterruptedException, Run.RunnerAbortedException
    {
        var parameters = build.getAction(ParametersAction.class);
        if (parameters != null)
        {
            var envVars = new HashMap<String, String>();
            for (ParameterValue parameter : parameters)
            {
                if (parameter instanceof FileParameterValue)
                {
                    var fileParameter = (FileParameterValue)parameter;
                    var parameterName = fileParameter.getName();
                    if (parameterName.startsWith("Files/"))
                    {
                        // Drops the six-character "Files/" prefix: a parameter named
                        // "Files/report.csv" becomes the variable report.csv.
                        var shortName = parameterName.substring(6);
                        var filePath = fileParameter.getLocation();
                        // The location is stored relative and is resolved against the workspace
                        // only when variables are built; a later parameter with the same short
                        // name replaces an earlier one.
                        envVars.put(shortName, filePath);
                    }
                }
            }
            if (!envVars.isEmpty())
                return new Environment()
                {
                    @Override
                    public void buildEnvVars(Map<String, String> env)
                    {
                        var ws = build.getWorkspace();
                        // With no workspace, none of these variables are added.
                        if (ws != null)
                            envVars.forEach((name, path) -> env.put(name, ws.child(path).getRemote()));
                    }

                    @Override
                    public boolean tearDown(AbstractBuild build, BuildListener listener)
                            throws IOException, InterruptedException
                    {
                        var ws = build.getWorkspace();
                        if (ws != null)
                        {
                            // Removes the whole Files directory, not only the files mapped above.
                            var files = ws.child("Files");
                            files.deleteRecursive();
                        }
                        return true;
                    }
                };
        }

        // Reached with no parameters or no matching file parameters, so the listener adds nothing
        // of its own.
        return super.setUpEnvironment(build, launcher, listener);
    }

    /**
     * Reads a file parameter from its copy in the workspace if that exists, otherwise from the parameter's
     * own file item.
     */
    public static InputStream read(FileParameterValue file, FilePath workspace) throws IOException, InterruptedException
    {
        if (workspace != null)
        {
            var filePath = workspace.child(file.getLocation());
            // The workspace copy takes precedence when it exists, so a file replaced there during
            // the build is read in its new form.
            if (filePath.exists())
                return filePath.read();
        }

        return file.getFile2().getInputStream();
    }

    @FunctionalInterface
    private interface ThrowingFunction<T, R>
    {
        R apply(T t) throws IOException, InterruptedException;
    }
}
