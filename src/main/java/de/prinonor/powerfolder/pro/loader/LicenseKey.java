/*
 * Holds the parsed fields of one license key as a JGoodies bean, so that each setter fires a
 * property change event that bound UI models or listeners can observe. Validity is checked by
 * `LicenseRegistry.checkLicense`, which receives this object and the stored key and email;
 * `verifyLicense` then reads the result back from the `valid` flag. The order number carries more
 * than an identifier: a `TRIAL` prefix marks a trial license, and an `N$ID-` tag binds the key to
 * one node id. Static helpers check order numbers against a fixed list of disabled orders, and
 * `toString` builds a short summary from the other getters.
 */
package de.prinonor.powerfolder.pro.loader;

import com.jgoodies.binding.beans.Model;

import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Object holding information about a license key.
 */
public class LicenseKey extends Model {

    private static final long serialVersionUID = 100L;

    public static final int CHECK_PART_LENGHT = 24;

    public static final String NODE_ID_TAG = "N$ID-";
    public static final String LICENSE_KEY_PREFIX = "License Key";
    public static final String NUMBER_OF_COMPUTERS_PREFIX = "Number of Computers";
    public static final String NUMBER_OF_USERS_PREFIX = "Number of Users";
    public static final String NUMBER_OF_SUB_DEVICES_PREFIX = "Number of Sub-Devices";
    public static final String EMAIL_PREFIX = "Email";
    public static final String ORDER_NUMBER_PREFIX = "Order Number";
    public static final String VALID_FROM_PREFIX = "Valid from";
    public static final String VALID_TO_PREFIX = "Valid to";
    public static final String TYPE_PREFIX = "Installation Type";
    public static final String GB_SPACE_PREFIX = "Allowed GB";

    public static final String UPDATE_SERVICE_USERNAME_PREFIX = "UpdateService username";
    public static final String UPDATE_SERVICE_PASSWORD_PREFIX = "UpdateService password";

    public static final String PLUGINS_PREFIX = "Plugins";

    public static final String LICENSE_INFO_START = "#LICENSE INFORMATION START------";
    public static final String LICENSE_INFO_END = "#LICENSE INFORMATION END--------";
    public static final String PROPERTYNAME_EMAIL = "email";
    public static final String PROPERTYNAME_N_COMPUTERS = "ncomputers";
    private static final String PROPERTYNAME_N_DEVICES = "nDevices";
    private static final String PROPERTYNAME_N_USERS = "nUsers";
    public static final String PROPERTYNAME_TYPE = "type";
    public static final String PROPERTYNAME_GB_SPACE = "gbSpace";
    public static final String PROPERTYNAME_ORDER_NUMBER = "orderNumber";
    public static final String PROPERTYNAME_VALID = "valid";
    public static final String PROPERTYNAME_LICENSE_KEY = "licenseKey";
    public static final String PROPERTYNAME_LICENSE_KEY_CONTENTS = "licenseKeyContents";
    public static final String PROPERTYNAME_UPDATE_SERVICE_USERNAME = "updateServiceUsername";
    public static final String PROPERTYNAME_UPDATE_SERVICE_PASSWORD = "updateServicePassword";
    public static final String PROPERTY_VALID_FROM = "validFrom";
    public static final String PROPERTY_VALID_TO = "validTo";
    private static final String PROPERTYNAME_EXPIRED = "expired";
    public static final String TRIAL_LICENSE_KEY_PREFIX = "TRIAL";
    public static final int TRIAL_LICENSE_MB = 5 * 1024;
    public static final int TRIAL_LICENSE_COMPUTER = 999;
    public static final int TRIAL_LICENSE_DAYS_VALID = 372;

    /*
     * Order numbers whose license keys are disabled.
     */
    private static final String[] DISABLED_ORDERS_KEYS = {"O-1022",
        "O-1036",
        "O-1039",
        "O-1065",
        "O-1066",
        "O-1067",
        "O-1068",
        "O-1069",
        "O-1087",
        "O-1106",
        "O-1110",
        "O-1113",
        "O-1116",
        "O-1127",
        "O-1131",
        "O-1155",
        "O-1157",
        "O-1172",
        "O-1202",
        "O-1202",
        "O-PP-2008-02-24-80F06479YB318551D",
        "O-PP-2008-03-20-7P33939530418501N",
        "O-PP-2008-04-06-67220811M2977664L",
        "O-PP-2008-03-20-7P33939530418501N",
        "O-PP-2008-04-20-5R065484GX361615C",
        "O-PP-2008-04-24-3A825897VK7781928",
        "O-PP-2008-05-07-26U67983NL553010N",
        "O-PP-2008-05-14-1NS27546C67975250",
        "O-PP-2008-05-18-2WB94745NY026282X",
        "O-PP-2008-06-07-6DK74665XG448152L",
        "O-PP-2008-06-22-7PK94151VW659300U",
        "O-PP-2008-06-25-1736785636515015X",
        "O-PP-2008-06-25-6V656348Y95746125",
        "O-PP-2008-07-01-96F32964JU833241G",
        "O-PP-2008-07-10-3A795151DH6098812",
        "O-ISC-2010-05-30-ID929-1",
        "2013-GWDG-07",
        "2013-GWDG-06",
        "O-ISC-2013-05-03-ID4679"
    };
    

    private String orderNumber;
    private int nComputers;
    private int gbSpace;
    private int nSubDevices;
    private int nUsers;
    private LicenseType type;
    private String email;

    /**
     * Valid from/to dates of the license.
     */
    private Date validFrom;
    private Date validTo;
    private String updateServiceUsername;
    private String updateServicePassword;
    private boolean expired;

    private String licenseKeyContents;
    private String licenseKey;
    private boolean valid;

    /**
     * Scans every entry with an exact, case-sensitive `equals` and stops at the first match. A
     * null order never matches, because `s.equals(null)` is false, so the method returns false.
     */
    public static boolean isDisabledOrder(String order) {
        for (String s : DISABLED_ORDERS_KEYS) {
            if (s.equals(order)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the password for the update webservice.
     */
    public String getUpdateServicePassword() {
        return updateServicePassword;
    }

    /**
     * Every setter follows the same order: read the old value through the getter, assign, then
     * fire. Listeners therefore receive both values, and by the time the event arrives the getter
     * already returns the new one.
     */
    public void setUpdateServicePassword(String updateServicePassword) {
        Object oldVal = getUpdateServicePassword();
        this.updateServicePassword = updateServicePassword;
        firePropertyChange(PROPERTYNAME_UPDATE_SERVICE_PASSWORD, oldVal,
            this.updateServicePassword);
    }

    /**
     * @return the username for the update webservice.
     */
    public String getUpdateServiceUsername() {
        return updateServiceUsername;
    }

    public void setUpdateServiceUsername(String updateServiceUsername) {
        Object oldVal = getUpdateServiceUsername();
        this.updateServiceUsername = updateServiceUsername;
        firePropertyChange(PROPERTYNAME_UPDATE_SERVICE_USERNAME, oldVal,
            this.updateServiceUsername);
    }

    public String getEmail() {
        return email;
    }

    /**
     * Whitespace is trimmed before the event fires, so listeners and `equals`/`hashCode` see the
     * trimmed address. For example, " a@b " is stored as "a@b". A null email is kept as null.
     */
    public void setEmail(String email) {
        Object oldValue = getEmail();
        this.email = email;
        if (this.email != null) {
            this.email = this.email.trim();
        }
        firePropertyChange(PROPERTYNAME_EMAIL, oldValue, this.email);
    }

    public int getNComputers() {
        return nComputers;
    }

    public void setNComputers(int nComputers) {
        // The primitive is autoboxed to an `Integer` so it can be passed as the old value of the
        // event.
        Object oldValue = getNComputers();
        this.nComputers = nComputers;
        firePropertyChange(PROPERTYNAME_N_COMPUTERS, oldValue,
            this.nComputers);
    }

    public int getNSubDevices() {
        return nSubDevices;
    }

    public void setNSubDevices(int nSubDevices) {
        Object oldValue = getNSubDevices();
        this.nSubDevices = nSubDevices;
        firePropertyChange(PROPERTYNAME_N_DEVICES, oldValue,
                this.nSubDevices);
    }

    public int getNUsers() {
        return nUsers;
    }

    /**
     * True only for a positive user count; zero or negative counts make `toString` leave out the
     * users part.
     */
    public boolean hasUsers() {
        return nUsers > 0;
    }

    public void setNUsers(int nUsers) {
        Object oldValue = getNUsers();
        this.nUsers = nUsers;
        firePropertyChange(PROPERTYNAME_N_USERS, oldValue,
            this.nUsers);
    }

    public int getGbSpace() {
        return gbSpace;
    }

    public void setGbSpace(int gbSpace) {
        Reject
            .ifTrue(
                String.valueOf(gbSpace).length() > 20,
                "Size must not be longer than 20 chars. Got " + gbSpace);
        Object oldValue = getGbSpace();
        this.gbSpace = gbSpace;
        firePropertyChange(PROPERTYNAME_GB_SPACE, oldValue,
            this.gbSpace);
    }

    public LicenseType getType() {
        return type;
    }

    /**
     * A null type is accepted and skips the name length check. Other code in this class treats
     * null as "no type": `toString` then prints "device".
     */
    public void setType(LicenseType type) {
        Reject
            .ifTrue(
                type != null && type.name().length() > 10,
                "Type must not be longer than 10 chars. Got " + type);
        Object oldValue = getType();
        this.type = type;
        firePropertyChange(PROPERTYNAME_TYPE, oldValue, this.type);
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * The length check runs before any state changes, so a rejected order number leaves the old
     * value in place and fires no event. Null is accepted. Order numbers of 50 or more characters
     * are rejected.
     */
    public void setOrderNumber(String orderNumber) {
        Reject
            .ifTrue(
                orderNumber != null && orderNumber.length() >= 50,
                "Order number must not be longer than 50 chars. Got "
                    + orderNumber);
        Object oldValue = getOrderNumber();
        this.orderNumber = orderNumber;
        firePropertyChange(PROPERTYNAME_ORDER_NUMBER, oldValue,
            this.orderNumber);
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Written from outside this class, for example by the registry check that `verifyLicense`
     * runs. This class only reads the flag.
     */
    public void setValid(boolean valid) {
        Object oldValue = isValid();
        this.valid = valid;
        firePropertyChange(PROPERTYNAME_VALID, oldValue, this.valid);
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        Object oldValue = getLicenseKey();
        this.licenseKey = licenseKey;
        firePropertyChange(PROPERTYNAME_LICENSE_KEY, oldValue,
            this.licenseKey);
    }

    public String getLicenseKeyContents() {
        return licenseKeyContents;
    }

    public void setLicenseKeyContents(String licenseKeyContents) {
        Object oldValue = getLicenseKeyContents();
        this.licenseKeyContents = licenseKeyContents;
        firePropertyChange(PROPERTYNAME_LICENSE_KEY_CONTENTS, oldValue,
            this.licenseKeyContents);
    }

    /**
     * @return the expired
     */
    public boolean isExpired() {
        return expired;
    }

    /**
     * @param expired
     *            the expired to set
     */
    public void setExpired(boolean expired) {
        Object oldValue = isExpired();
        this.expired = expired;
        firePropertyChange(PROPERTYNAME_EXPIRED, oldValue, this.expired);
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        Object oldValue = getValidFrom();
        this.validFrom = validFrom;
        firePropertyChange(PROPERTY_VALID_FROM, oldValue, this.validFrom);
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        Object oldValue = getValidTo();
        this.validTo = validTo;
        firePropertyChange(PROPERTY_VALID_TO, oldValue, this.validTo);
    }

    /**
     * Validates this license through the license registry.
     * 
     * @return false if no license key is set, else the valid state after the
     *         check.
     */
    public boolean verifyLicense() {
        // An empty or null key returns false without calling the registry. In that case the stored
        // `valid` flag is neither read nor changed.
        if (StringUtils.isEmpty(getLicenseKey())) {
            return false;
        }
        // The registry gets this object together with the current key and email. The return value
        // of `checkLicense` is ignored; the result is whatever `valid` holds once the call
        // returns.
        LicenseRegistry.getInstance().checkLicense(this, getLicenseKey(),
            getEmail());
        return isValid();
    }

    /**
     * @return true if the license is marked as trial.
     */
    public boolean isTrial() {
        // A blank or null order number counts as not trial. Otherwise only a case-sensitive
        // "TRIAL" at the very start counts, so "trial-1" or "O-TRIAL" are not trials.
        if (StringUtils.isBlank(getOrderNumber())) {
            return false;
        }
        return getOrderNumber().startsWith(TRIAL_LICENSE_KEY_PREFIX);
    }

    /**
     * An alternative way to mark this license as trial.
     * 
     * @param trial
     *            true to mark the order number as trial, false to unmark it
     */
    public void setTrial(boolean trial) {
        // Marking adds the prefix and a dash, so "O-1" becomes "TRIAL-O-1". Unmarking cuts as many
        // leading characters as the prefix is long. Both paths go through `setOrderNumber`, so the
        // length check and the change event apply. A call that would not change the state does
        // nothing.
        if (trial && !orderNumber.startsWith(TRIAL_LICENSE_KEY_PREFIX)) {
            setOrderNumber(TRIAL_LICENSE_KEY_PREFIX + "-" + orderNumber);
        } else if (!trial && orderNumber.startsWith(TRIAL_LICENSE_KEY_PREFIX))
        {
            setOrderNumber(orderNumber.substring(TRIAL_LICENSE_KEY_PREFIX
                .length()));
        }
    }

    /**
     * @return -1 if perpetual key, 0 if expired, else number of days remaining.
     *         Based on "validTo" date.
     */
    public int getDaysRemaining() {
        // A null end date means perpetual, shown as -1 so callers can tell it apart from the 0
        // that means expired.
        if (validTo == null) {
            return -1;
        }
        long remain = validTo.getTime() - System.currentTimeMillis();
        if (remain > 0) {
            // The division is in floating point and the cast truncates. With 36 hours left,
            // 129,600,000 ms / 86,400,000 = 1.5, which gives 1. With 12 hours left the result is
            // 0, the same as for an expired key.
            return (int) (remain / (1000.0 * 60 * 60 * 24));
        } else {
            return 0;
        }
    }

    /**
     * Verify and return if the nodeid is allowed.
     * 
     * @param nodeId
     *            the node id to check
     * @return true if the nodeid is allowed to use this license: it matches
     *         the node id bound to the order number, or no node id is bound
     *         and the license is not a server license.
     */
    public boolean isNodeIdAllowed(String nodeId) {
        // A blank node id is rejected before the order number is looked at.
        Reject.ifBlank(nodeId, "NodeID");

        if (orderNumber == null) {
            return false;
        }

        // Only the first occurrence of the tag counts. Everything after it, up to the end of the
        // string, is taken as the bound node id.
        int tagIdx = orderNumber.indexOf(NODE_ID_TAG);

        // If no node id is bound, only non-server types are allowed; every server type needs an
        // explicit binding.
        if (tagIdx < 0) {
            // No check if its a normal license by default
            return !type.isServer();
        }

        // Example: for order number "O-77-N$ID-XYZ" the tag starts at index 5, so the substring
        // starts at 5 + 5 = 10 and the bound id is "XYZ". The given node id is passed through
        // `PathUtils.removeInvalidFilenameChars` and stripped of '+' before the exact comparison,
        // so the order number must store the id in that cleaned form.
        return orderNumber
            .substring(tagIdx + NODE_ID_TAG.length(), orderNumber.length())
            .equals(
                PathUtils.removeInvalidFilenameChars(nodeId).replace("+", ""));
    }

    /**
     * Checks if the order number is bound to the given node id.
     * 
     * @param nodeId
     *            the node id to check
     * @return true if the node id set in the order number matches the given
     *         one.
     */
    public boolean matchesNodeId(String nodeId) {
        // Works like `isNodeIdAllowed`, except that an unbound order number gives false whatever
        // the type.
        Reject.ifBlank(nodeId, "NodeID");

        if (orderNumber == null) {
            return false;
        }

        int tagIdx = orderNumber.indexOf(NODE_ID_TAG);

        if (tagIdx < 0) {
            // Not bound to a node id
            return false;
        }

        return orderNumber
            .substring(tagIdx + NODE_ID_TAG.length(), orderNumber.length())
            .equals(
                PathUtils.removeInvalidFilenameChars(nodeId).replace("+", ""));
    }

    /**
     * Any occurrence of the tag counts; unlike the two matching methods, this needs no node id
     * argument.
     */
    public boolean hasNodeId() {
        return orderNumber != null && orderNumber.contains(NODE_ID_TAG);
    }

    /**
     * A new formatter on each call, since `SimpleDateFormat` keeps mutable parse state and must
     * not be shared between threads.
     */
    protected DateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Only email and license key are hashed, the same two fields `equals` compares. Two keys with
     * equal text and email are equal even if their parsed fields or `valid` flags differ.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result
            + ((licenseKey == null) ? 0 : licenseKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a plain `LicenseKey`,
        // even with the same email and key.
        if (getClass() != obj.getClass()) {
            return false;
        }
        LicenseKey other = (LicenseKey) obj;
        if (email == null) {
            if (other.email != null) {
                return false;
            }
        } else if (!email.equals(other.email)) {
            return false;
        }
        if (licenseKey == null) {
            if (other.licenseKey != null) {
                return false;
            }
        } else if (!licenseKey.equals(other.licenseKey)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        String str = "";

        // The prefix is added before the disabled check, so an invalid, disabled key prints
        // "INVALID: DISABLED".
        if (!isValid()) {
            str += "INVALID: ";
        }

        // Zero computers with no end date is shown as disabled, and the rest of the summary is
        // skipped.
        if (nComputers == 0 && getValidTo() == null) {
            return str += "DISABLED";
        }
        
        // Example: a valid key with 3 computers, type SERVER, no node binding, no users, not
        // trial, 0 GB and no end date builds "3" → "3 server" → "3 servers" → "3 servers " → "3
        // servers valid perpetual".
        str += getNComputers();
        // computer or server
        if (type != null && type.isServer()) {
            str += " server";
        } else {
            str += " device";
        }
        if (getNComputers() != 1) {
            str += "s";
        }

        // The asterisk marks a key bound to a node id.
        if (hasNodeId()) {
            str += "*";
        }
        if (hasUsers()) {
            str += " / " + nUsers + " Users";
        }
        str += " ";

        if (isTrial()) {
            str += "TRIAL ";
        }

        // Zero or negative space leaves the GB part out.
        if (getGbSpace() > 0) {
            str += "/ ";
            str += getGbSpace();
            str += " GB ";
        }

        if (getValidTo() == null) {
            str += "valid perpetual";
        } else {
            str += "valid to " + Format.formatDateCanonical(getValidTo());
        }

        // Show type if non-standard.
        if ((type != null) && (type != LicenseType.PRO)
            && !type.isServer())
        {
            // The type name is appended straight after the validity text, with no separator before
            // it. PRO and server types never reach here, because the type is already expressed as
            // "device" or "server" above.
            str += getType().name();
            str += " / ";
        }
        return str;
    }

    // Nested classes ****************************************************

    public static enum LicenseType {
        /**
         * The flag decides the "server"/"device" wording in `toString`, and whether an unbound key
         * is allowed on any node in `isNodeIdAllowed`.
         */
        PRO(false), ENTADDONS(false), SERVER(true), SERVERCL(true), ENTSERVER(
            true);

        private boolean server;

        LicenseType(boolean isServer) {
            server = isServer;
        }

        public boolean isServer() {
            return server;
        }
    }

}
