// Stand-in for Jenkins core's hudson.model.FileParameterDefinition: a file to upload with the build.
package hudson.model;

import hudson.Extension;

import jakarta.servlet.ServletException;

import java.io.IOException;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

public class FileParameterDefinition extends ParameterDefinition {
    public FileParameterDefinition(String name, String description) {
        super(name);
        setDescription(description);
    }

    @Override
    public ParameterValue createValue(StaplerRequest2 req, JSONObject jo) {
        try {
            return new FileParameterValue(getName(), req.getFileItem2(jo.optString("file")));
        } catch (ServletException | IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Extension
    public static class DescriptorImpl extends ParameterDescriptor {
        public DescriptorImpl() {
            super(FileParameterDefinition.class);
        }
    }
}
