// Stand-in for Jenkins remoting's hudson.remoting.Channel: the channel to the controller of the current agent
// thread; agents are not rebuilt, so no thread runs on an agent and current() is null.
package hudson.remoting;

public abstract class Channel implements VirtualChannel {
    public static Channel current() {
        return null;
    }
}
