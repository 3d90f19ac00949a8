// Stand-in for Jenkins core's hudson.TcpSlaveAgentListener: the port agents connect to; agents are not rebuilt,
// so no listener runs.
package hudson;

public final class TcpSlaveAgentListener {
    public final int configuredPort;

    public TcpSlaveAgentListener(int port) {
        this.configuredPort = port;
    }

    /** The port the listener listens on: with no listener running, the configured one. */
    public int getPort() {
        return configuredPort;
    }
}
