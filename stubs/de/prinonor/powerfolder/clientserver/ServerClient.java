// Stand-in for the host program's server client: the cluster's server nodes and service URLs from the config.
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ServerClient extends PFComponent {

    private volatile boolean loggedIn;
    /** The host always has a server member; without SERVER_NODES it is this one, never reachable. */
    private final Member tempServer;

    public ServerClient(Controller controller) {
        super(controller);
        tempServer = new Member(controller, new MemberInfo("Temporary server", "temp-server"));
    }

    /**
     * @return the first node of SERVER_NODES, or a temporary server member without connect
     *         address (never connected) when none is configured; never null.
     */
    public Member getServer() {
        List<Member> servers = getServersInCluster();
        return servers.isEmpty() ? tempServer : servers.get(0);
    }

    /**
     * @return the nodes of SERVER_NODES ("id@host:port,..."), known to the node manager.
     */
    public List<Member> getServersInCluster() {
        List<Member> servers = new ArrayList<>();
        for (ServerNode entry : serverNodes()) {
            Member node = getController().getNodeManager().getNode(entry.id);
            if (node == null) {
                MemberInfo info = new MemberInfo(entry.id, entry.id);
                info.setConnectAddress(entry.address);
                node = info.getNode(getController(), true);
            }
            if (node != null) {
                servers.add(node);
            }
        }
        return servers;
    }

    public boolean isConnected() {
        Member server = getServer();
        return server != null && server.isConnected();
    }

    public boolean isFederatedServer(Member node) {
        return false;
    }

    public ServerClient getChildClient(Member node) {
        return null;
    }

    /** @return SERVER_HTTP_TUNNEL_RPC_URL. */
    public String getHTTPTunnelURL() {
        return ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL.getValue(getController());
    }

    /**
     * @return WEBSOCKET_URL + "/" + host:port of that server node, or null if WEBSOCKET_URL is
     *         blank or the node is no server node.
     */
    public URI getClientWebSocketURI(String nodeId) {
        String base = ConfigurationEntry.WEBSOCKET_URL.getValue(getController());
        if (StringUtils.isBlank(base)) {
            return null;
        }
        for (ServerNode entry : serverNodes()) {
            if (entry.id.equals(nodeId)) {
                return URI.create(Util.removeLastSlashFromURI(base) + "/"
                    + entry.address.getHostString() + ":" + entry.address.getPort());
            }
        }
        return null;
    }

    /** @return LICENSE_SERVICE_URL, null when blank. */
    public String getActivationURL() {
        String url = ConfigurationEntry.LICENSE_SERVICE_URL.getValue(getController());
        return StringUtils.isBlank(url) ? null : url;
    }

    /** @return REGISTER_URL. */
    public String getRegisterURL() {
        return ConfigurationEntry.REGISTER_URL.getValue(getController());
    }

    public boolean supportsWebRegistration() {
        return StringUtils.isNotBlank(getRegisterURL());
    }

    /** @return SERVER_RECOVER_PASSWORD_URL. */
    public String getRecoverPasswordURL() {
        return ConfigurationEntry.SERVER_RECOVER_PASSWORD_URL.getValue(getController());
    }

    public boolean supportsRecoverPassword() {
        return StringUtils.isNotBlank(getRecoverPasswordURL());
    }

    /**
     * @return SERVER_WEB_URL followed by the path (the credentials flag is not used here).
     */
    public String getWebURL(String path, boolean withCredentials) {
        return Util.removeLastSlashFromURI(ConfigurationEntry.SERVER_WEB_URL
            .getValue(getController())) + path;
    }

    /** @return SERVER_CONNECT_USERNAME. */
    public String getUsername() {
        return ConfigurationEntry.SERVER_CONNECT_USERNAME.getValue(getController());
    }

    /** @return SERVER_CONNECT_PASSWORD, deobfuscated. */
    public String getPasswordClearText() {
        return Util.toString(LoginUtil.deobfuscate(ConfigurationEntry.SERVER_CONNECT_PASSWORD
            .getValue(getController())));
    }

    /**
     * Nothing is posted: the login succeeds only for the username and password configured in
     * SERVER_CONNECT_USERNAME / SERVER_CONNECT_PASSWORD.
     */
    public boolean login(String username, char[] password) {
        String myUsername = getUsername();
        char[] myPassword = LoginUtil.deobfuscate(ConfigurationEntry.SERVER_CONNECT_PASSWORD
            .getValue(getController()));
        loggedIn = StringUtils.isNotBlank(myUsername) && myUsername.equals(username)
            && myPassword != null && password != null && Arrays.equals(myPassword, password);
        LoginUtil.clear(myPassword);
        logInfo(loggedIn ? "Logged in as " + username : "Login refused for " + username);
        return loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isLoginPending() {
        return false;
    }

    public void logout() {
        loggedIn = false;
    }

    /**
     * @return true when server nodes are configured.
     */
    public boolean showServerInfo() {
        return !serverNodes().isEmpty();
    }

    /**
     * @return SERVER_NODES as configured.
     */
    public String getServerString() {
        return ConfigurationEntry.SERVER_NODES.getValue(getController());
    }

    /**
     * Reads properties from the URL into the config and saves it.
     *
     * @return true if the URL could be read.
     */
    public boolean loadConfigURL(String url) {
        Properties loaded = new Properties();
        try (InputStream in = new URL(url).openStream()) {
            loaded.load(in);
        } catch (IOException | IllegalArgumentException e) {
            logWarning("Unable to load config from " + url + ": " + e);
            return false;
        }
        getController().getConfig().putAll(loaded);
        getController().saveConfig();
        logInfo("Loaded " + loaded.size() + " settings from " + url);
        return true;
    }

    private List<ServerNode> serverNodes() {
        List<ServerNode> nodes = new ArrayList<>();
        for (String entry : ConfigurationEntry.SERVER_NODES.getValueArray(getController())) {
            int at = entry.indexOf('@');
            int colon = entry.lastIndexOf(':');
            if (at <= 0 || colon <= at) {
                if (!entry.isEmpty()) {
                    logWarning("Ignoring SERVER_NODES entry (not id@host:port): " + entry);
                }
                continue;
            }
            try {
                int port = Integer.parseInt(entry.substring(colon + 1));
                nodes.add(new ServerNode(entry.substring(0, at),
                    new InetSocketAddress(entry.substring(at + 1, colon), port)));
            } catch (IllegalArgumentException e) {
                logWarning("Ignoring SERVER_NODES entry with bad port: " + entry);
            }
        }
        return nodes;
    }

    private record ServerNode(String id, InetSocketAddress address) {
    }
}
