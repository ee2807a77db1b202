package de.prinonor.powerfolder.pro.http;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.util.Translation;

/**
 * Plugin that allows connections tunneled through HTTP to server nodes. Being enabled is what
 * turns the tunnel on, see EncryptedConnectionHandlerFactory.
 */
public class HttpTunnelPlugin extends AbstractPFPlugin {

    /**
     * The cast relies on findPluginByClass handing back a plugin of exactly this class.
     */
    public static HttpTunnelPlugin getInstance(Controller controller) {
        return (HttpTunnelPlugin) findPluginByClass(controller,
            HttpTunnelPlugin.class);
    }

    public HttpTunnelPlugin(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return Translation.get("exp.http_tunnel.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("exp.http_tunnel.description");
    }

    /**
     * There is nothing to start or stop. Being enabled is the only switch the tunnel reads.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
