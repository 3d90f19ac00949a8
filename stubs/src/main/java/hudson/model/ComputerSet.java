// Stand-in for Jenkins core's hudson.model.ComputerSet: the /computer/ page, where agent nodes are created.
package hudson.model;

import java.io.IOException;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.WebMethod;
import org.kohsuke.stapler.interceptor.RequirePOST;

public final class ComputerSet {
    /** POST doCreateItem?name=NAME with the node's XML (a "slave" element) as body: the agent is saved and announced. */
    @RequirePOST
    @WebMethod(name = {"createItem", "doCreateItem"})
    public void doCreateItem(StaplerRequest2 req, @QueryParameter String name) throws IOException {
        Jenkins.get().checkPermission(Computer.CREATE);
        Jenkins.get().addNode((Node) Items.XSTREAM.fromXML(req.getInputStream(), new Slave(name, "", "")));
    }
}
