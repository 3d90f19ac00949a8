// Stand-in for Jenkins core's jenkins.model.JenkinsLocationConfiguration: the URL Jenkins is served at.
package jenkins.model;

public class JenkinsLocationConfiguration {
    public static JenkinsLocationConfiguration get() {
        return new JenkinsLocationConfiguration();
    }

    public String getUrl() {
        return Jenkins.get().getRootUrl();
    }
}
