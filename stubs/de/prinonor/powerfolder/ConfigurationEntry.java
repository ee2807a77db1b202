// Stand-in for the host program's config entries: each key is the constant's name, with a default.
package de.prinonor.powerfolder;

import java.util.Arrays;

public enum ConfigurationEntry {

    // Node and stand-in settings
    NICK(System.getProperty("user.name", "node")),
    NODE_ID(null),
    NET_PORT("0"),
    NET_BIND_ADDRESS(""),
    NET_BIND_RANDOM_PORT("false"),
    NET_LAN_ONLY("false"),
    NET_USE_UDT_CONNECTIONS("true"),
    NET_USE_RELAYED_CONNECTIONS("true"),
    CONNECT_TO(""),
    AUTO_CONNECT("true"),
    IS_SERVER("false"),
    SERVER_NODES(""),
    PLUGINS(""),
    PLUGINS_DISABLED(""),
    FOLDERS(""),
    FOLDER_BASEDIR(""),
    SCAN_INTERVAL_SECONDS("10"),
    LOG_LEVEL("INFO"),
    UI_ENABLED("false"),

    // Distribution
    DIST_NAME("FileSync"),
    DIST_BINARY_NAME("filesync"),

    // Server / services
    WEBSOCKET_URL(""),
    LICENSE_SERVICE_URL(""),
    REGISTER_URL(""),
    PROVIDER_BUY_URL(""),
    PROVIDER_CONTACT_URL(""),
    SERVER_WEB_URL(""),
    SERVER_RECOVER_PASSWORD_URL(""),
    SERVER_CONNECT_USERNAME(""),
    /** Obfuscated with LoginUtil.obfuscate. */
    SERVER_CONNECT_PASSWORD(""),
    SERVER_CONNECTION_URLS(""),
    SERVER_CONNECT_NO_PASSWORD_ALLOWED("false"),
    SERVER_CONNECT_REMEMBER_PASSWORD_ALLOWED("true"),
    SERVER_HTTP_TUNNEL_RPC_URL(""),
    SERVER_IDP_DISCO_FEED_URL(""),
    SERVER_IDP_LAST_CONNECTED(""),
    SERVER_IDP_LAST_CONNECTED_ECP(""),
    /** A proxy is in use when set. */
    HTTP_PROXY_HOST(""),
    HTTP_PROXY_USERNAME(""),
    /** Obfuscated with LoginUtil.obfuscate. */
    HTTP_PROXY_PASSWORD(""),
    AUTO_SETUP_ACCOUNT_FOLDERS("false"),
    DOWNLOAD_AUTO_CLEANUP_FREQUENCY("1"),
    UPLOAD_AUTO_CLEANUP_FREQUENCY("1");

    private final String defaultValue;

    ConfigurationEntry(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return the configured value, or the default when the key is missing.
     */
    public String getValue(Controller controller) {
        return controller.getConfig().getProperty(name(), defaultValue);
    }

    public boolean getValueBoolean(Controller controller) {
        String value = getValue(controller);
        return value != null && Boolean.parseBoolean(value.trim());
    }

    /**
     * @return the int value, or the default's when the value is not a number.
     */
    public int getValueInt(Controller controller) {
        try {
            return Integer.parseInt(getValue(controller).trim());
        } catch (RuntimeException e) {
            return Integer.parseInt(defaultValue);
        }
    }

    /**
     * @return the comma separated parts of the value, trimmed (a blank value gives one blank part).
     */
    public String[] getValueArray(Controller controller) {
        String value = getValue(controller);
        if (value == null) {
            return new String[0];
        }
        return Arrays.stream(value.split(",")).map(String::trim).toArray(String[]::new);
    }

    public void setValue(Controller controller, String value) {
        if (value == null) {
            controller.getConfig().remove(name());
        } else {
            controller.getConfig().setProperty(name(), value);
        }
    }

    public void setValue(Controller controller, int value) {
        setValue(controller, String.valueOf(value));
    }
}
