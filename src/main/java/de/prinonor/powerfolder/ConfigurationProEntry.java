package de.prinonor.powerfolder;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;

/**
 * Config entries of the plugins. The config key is the name of the entry.
 */
public enum ConfigurationProEntry {

    /** Checks the license key. Always true: no setting turns it off. */
    LICENSE_CHECK_ENABLED("true"),
    /** Switch automatically to a better license of the account. */
    LICENSE_AUTO_SWITCH("true"),
    /** The license key text. */
    LICENSE_KEY(null),
    /** The email of the license key. */
    LICENSE_EMAIL(null),
    /** A user limit that overrides the one of the key. */
    LICENSE_LIMIT_USER(null),
    /** Only server keys are accepted. */
    LICENSE_REQUIRES_SERVER("false"),
    /** Account at the license service. */
    LICENSE_SERVICE_USERNAME(null),
    /** Obfuscated password of the account at the license service. */
    LICENSE_SERVICE_PASSWORD_OBF(null),

    /** Encryption policy in the LAN, name of an EncryptionPolicy. */
    ENCRYPTION_POLICY_LAN(EncryptionPolicy.PREFERRED.name()),
    /** Encryption policy in the internet, name of an EncryptionPolicy. */
    ENCRYPTION_POLICY_INET(EncryptionPolicy.PREFERRED.name()),
    NET_USE_TCP_CONNECTION("true"),
    NET_USE_WEBSOCKET_CONNECTION("true"),

    /** Seconds between connects to look for remote changes, 0 = off. */
    CONNECT_ON_DEMAND_PERIODIC_INTERVAL("0"),
    SYSTEM_SERVICE_AUTO_UPDATE("true");

    private final String defaultValue;

    ConfigurationProEntry(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getValue(Controller controller) {
        // The stored config value is never read for this entry, so the check always reads its
        // default "true".
        if (this == LICENSE_CHECK_ENABLED) {
            return defaultValue;
        }
        // Falls back to the default when the key is absent. For entries with a null default that
        // gives null.
        return controller.getConfig().getProperty(name(), defaultValue);
    }

    public boolean getValueBoolean(Controller controller) {
        return Boolean.parseBoolean(getValue(controller));
    }

    /**
     * A missing value (null) or a non-numeric one falls back to the default, or to 0 when the
     * default is null. Example: " 12 " reads as 12 because the value is trimmed first.
     */
    public int getValueInt(Controller controller) {
        try {
            return Integer.parseInt(getValue(controller).trim());
        } catch (RuntimeException e) {
            return defaultValue != null ? Integer.parseInt(defaultValue) : 0;
        }
    }

    /**
     * True only if the config itself holds the key. A default does not count.
     */
    public boolean hasValue(Controller controller) {
        return controller.getConfig().getProperty(name()) != null;
    }

    public void setValue(Controller controller, String value) {
        // Removing the key makes getValue return the default again.
        if (value == null) {
            controller.getConfig().remove(name());
        } else {
            controller.getConfig().setProperty(name(), value);
        }
    }

    public void setValueInt(Controller controller, int value) {
        setValue(controller, String.valueOf(value));
    }

    /**
     * @return a boolean value model that writes changes into the config.
     */
    public ValueModel getModel(final Controller controller) {
        // The model starts from the boolean reading of the value. Each change writes the string
        // form of the new value back, e.g. Boolean.TRUE is stored as "true".
        ValueModel model = new ValueHolder(getValueBoolean(controller));
        model.addValueChangeListener(evt -> setValue(controller,
            String.valueOf(evt.getNewValue())));
        return model;
    }
}
