// Stand-in for the host program's preference entries: boolean values in the node's Preferences.
package de.prinonor.powerfolder;

import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

public enum PreferencesEntry {

    SERVER_REMEMBER_PASSWORD(false);

    private final boolean defaultValue;

    PreferencesEntry(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean getValueBoolean(Controller controller) {
        return controller.getPreferences().getBoolean(name(), defaultValue);
    }

    public void setValue(Controller controller, boolean value) {
        controller.getPreferences().putBoolean(name(), value);
    }

    /**
     * @return a Boolean model that reads and writes this entry.
     */
    public ValueModel getModel(Controller controller) {
        return new AbstractValueModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object getValue() {
                return getValueBoolean(controller);
            }

            @Override
            public void setValue(Object newValue) {
                Object old = getValue();
                PreferencesEntry.this.setValue(controller, Boolean.TRUE.equals(newValue));
                fireValueChange(old, getValue());
            }
        };
    }
}
