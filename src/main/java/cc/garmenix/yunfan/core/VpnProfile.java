/*
 * Serializable holder for one VPN configuration that ProfileManager writes to files and reads
 * back; the UUID is fixed at construction and kept through serialization. getConfigFile joins
 * customConfig, the first connection and optional credentials into the engine's configuration
 * text.
 */
package cc.garmenix.yunfan.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * One VPN configuration as ConfigParser builds it from the server's lines.
 */
public class VpnProfile implements Serializable {
    /**
     * Fixed, so that files written earlier still deserialize after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The server the engine connects to (the "remote" line).
     */
    public static class Connection implements Serializable {
        private static final long serialVersionUID = 1L;
        public String serverAddress;
        public String serverPort;
    }

    /**
     * New on every construction; deserialization restores the saved value, which ProfileManager
     * uses as its key.
     */
    private final UUID uuid = UUID.randomUUID();
    public String name;
    /**
     * The server's customJsonStr: JSON with an int "country".
     */
    public String extraInfo;
    /**
     * Apps left out of the VPN.
     */
    public Collection<String> appPackages = new HashSet<>();
    /**
     * Starts with one empty Connection; only the first entry is ever read.
     */
    public Connection[] connections = new Connection[]{new Connection()};
    /**
     * The OpenVPN lines of the configuration apart from "remote", including the socks-proxy line
     * and the inline ca/cert/key blocks.
     */
    public String customConfig = "";
    /**
     * The server's routes as "address/prefix", each marked excluded when it goes to net_gateway.
     */
    public List<String> routes = new ArrayList<>();
    /**
     * Read by OpenVPNService.openTun, where these routes are kept out of the VPN.
     */
    public List<String> excludedRoutes = new ArrayList<>();
    public String tunnelHost;
    public String tunnelPassword;
    public String tunnelMethod;
    public String username;
    public String password;
    public int bypassType;
    /**
     * Host and port of the server, used to look up the system proxy.
     */
    public String schemePrefixTwo;
    public String hostPrefixTwo;

    public UUID getUuid() {
        return uuid;
    }

    /**
     * The configuration the engine reads.
     */
    public String getConfigFile() {
        StringBuilder config = new StringBuilder(customConfig);
        config.append("remote ").append(connections[0].serverAddress).append(' ')
                .append(connections[0].serverPort).append('\n');
        // Credentials go inline as an auth-user-pass block only when username is set.
        if (username != null) {
            config.append("<auth-user-pass>\n").append(username).append('\n')
                    .append(password).append("\n</auth-user-pass>\n");
        }
        return config.toString();
    }
}
