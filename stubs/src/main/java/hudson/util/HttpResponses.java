// Stand-in for Jenkins core's hudson.util.HttpResponses: Stapler's common responses.
package hudson.util;

public class HttpResponses extends org.kohsuke.stapler.HttpResponses {
}
