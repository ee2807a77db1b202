package de.prinonor.powerfolder.pro.loader;

/**
 * Informed by the periodic license check about license problems.
 */
public interface LicenseListener {

    /**
     * Which thread the calls run on depends on fireInEventDispatchThread.
     */
    void onNoValidKey(LicenseKey key);

    void onLicenseExpired(LicenseKey key);

    void onStorageExceeded(LicenseKey key);

    void onTooManyComputers(LicenseKey key, LicenseKeyChecker checker);

    /**
     * @return true if the calls have to run in the event dispatch thread.
     */
    boolean fireInEventDispatchThread();
}
