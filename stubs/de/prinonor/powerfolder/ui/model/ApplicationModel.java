// Stand-in for the host program's application model: the models the UI shares, here just the licence one.
package de.prinonor.powerfolder.ui.model;

public class ApplicationModel {

    private final LicenseModel licenseModel = new LicenseModel();

    public LicenseModel getLicenseModel() {
        return licenseModel;
    }
}
