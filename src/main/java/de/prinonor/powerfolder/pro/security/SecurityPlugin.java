/*
 * Turns on encrypted connections and checks remote identities by public key. start() loads the LAN
 * and Internet encryption policies from configuration, loads the key store, registers node,
 * repository and per-folder membership listeners, and installs an
 * EncryptedConnectionHandlerFactory that receives this plugin. stop() restores the plain factory
 * and removes those listeners. validateIdentity is the shared check: an unknown key can be
 * accepted through the identity manager and stored, and a stored key that differs from the
 * presented one needs the manager's approval to be replaced. The listeners run the check on new
 * friends, on members of created or moved folders and on joining members, and shut the connection
 * down when it fails.
 */
package de.prinonor.powerfolder.pro.security;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.EncryptionPolicy;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.FolderMembershipEvent;
import de.prinonor.powerfolder.event.FolderMembershipListener;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.event.NodeManagerAdapter;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.event.NodeManagerListener;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.net.ConnectionHandlerFactory;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.pro.connection.EncryptedConnectionHandler;
import de.prinonor.powerfolder.pro.connection.EncryptedConnectionHandlerFactory;
import de.prinonor.powerfolder.pro.loader.LicensePlugin;
import de.prinonor.powerfolder.ui.dialog.BaseDialog;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.Translation;

import java.security.KeyPair;

/**
 * Security Plugin for PowerFolder Pro.
 * <p>
 * Enables keypair generation/PC identities and encrypted connection
 * establishment.
 */
public class SecurityPlugin extends AbstractPFPlugin {
    /**
     * Filled from configuration by loadPolicies in start; the setters reject null, so savePolicies
     * can call name() on both policies.
     */
    private EncryptionPolicy lanPolicy;
    private EncryptionPolicy internetPolicy;
    /**
     * Created in the constructor, loaded in start and shut down in stop.
     */
    private KeyStoreManager keyStore;
    /**
     * Created on the first showOptionsDialog call and reused afterwards.
     */
    private BaseDialog optionsDialog;
    private NodeManagerListener nodeListener;
    private FolderRepositoryListener folderRepositoryListener;
    private FolderMembershipListener membershipListener;
    /**
     * Chosen in the constructor by whether the UI is enabled, and replaceable through
     * setIdentityManager; when null, validateIdentity never accepts a new or changed key.
     */
    private IdentityManager identityManager;

    public SecurityPlugin(Controller controller) {
        super(controller);
        keyStore = new KeyStoreManager(getController());
        nodeListener = new NodeListener();
        folderRepositoryListener = new RepositoryListener();
        membershipListener = new MembershipListener();

        // Select identity manager
        if (getController().isUIEnabled()) {
            identityManager = new IdentityManagerUI(controller);
        } else {
            identityManager = new HeadlessIdentityManager(controller);
        }
    }

    /**
     * Looks up the registered plugin by class and casts the result to this type.
     */
    public static SecurityPlugin getInstance(Controller controller) {
        return (SecurityPlugin) findPluginByClass(controller, SecurityPlugin.class);
    }

    @Override
    public String getDescription() {
        return Translation.get("exp.security.description");
    }

    @Override
    public String getName() {
        return Translation.get("exp.security.name");
    }

    @Override
    public boolean hasOptionsDialog() {
        return true;
    }

    @Override
    public void showOptionsDialog(PreferencesDialog prefDialog) {
        if (optionsDialog == null) {
            optionsDialog = new SecurityOptionsDialog(getController(), this);
        }
        optionsDialog.open();
    }

    /**
     * Starts the security plugin.
     */
    @Override
    public void start() {
        // Must run before the log line below, which reads internetPolicy; a configured value that
        // names no EncryptionPolicy constant makes valueOf throw and aborts start.
        loadPolicies();
        keyStore.loadKeyStore();

        // Only folders that exist now get the membership listener here; later folders get it
        // through RepositoryListener.
        registerListeners();

        // From here on, connection handlers obtained through the IO provider come from the
        // encrypted factory, which holds this plugin.
        getController().getIOProvider().setConnectionHandlerFactory(
            new EncryptedConnectionHandlerFactory(this));

        logInfo("Encrypted transfers " + internetPolicy.toString().toLowerCase());

        // The license plugin may be absent; when present, its license state is applied after
        // encryption is set up.
        LicensePlugin licPlugin = LicensePlugin.getPlugin(getController());
        if (licPlugin != null) {
            licPlugin.applyLicenseState();
        }

        getController().getNodeManager().loadServerNodes();

        // The archive cleanup runs once on each start of this plugin.
        new OldArchiveCleaner(getController()).cleanupArchives();

    }

    /**
     * Called when security service is shut down. Restores the default
     * connection handler factory and removes the node, folder and membership listeners.
     */
    @Override
    public void stop() {
        // The plain factory is restored only while the controller is started and not shutting
        // down; otherwise the encrypted factory stays installed.
        if (!getController().isShuttingDown() && getController().isStarted()) {
            getController().getIOProvider().setConnectionHandlerFactory(
                new ConnectionHandlerFactory(getController()));
        }
        logInfo("Encrypted transfers disabled");
        getController().getNodeManager().removeNodeManagerListener(nodeListener);
        getController().getFolderRepository().removeFolderRepositoryListener(
            folderRepositoryListener);
        // Detaches the listener from each folder the repository lists now; folders removed earlier
        // already lost it in folderRemoved.
        for (Folder folder : getController().getFolderRepository().getFolders())
        {
            folder.removeMembershipListener(membershipListener);
        }
        keyStore.shutdown();
    }

    private void registerListeners() {
        getController().getNodeManager().addNodeManagerListener(nodeListener);
        getController().getFolderRepository().addFolderRepositoryListener(
            folderRepositoryListener);
        for (Folder folder : getController().getFolderRepository().getFolders())
        {
            folder.addMembershipListener(membershipListener);
        }
    }

    // Policy
    // ////////////////////////////////////

    /**
     * @return the current Internet Encryption Policy.
     */
    public EncryptionPolicy getInternetPolicy() {
        return internetPolicy;
    }

    /**
     * Sets the current Internet Encryption Policy.
     */
    public void setInternetPolicy(EncryptionPolicy policy) {
        Reject.ifNull(policy, "Policy is null");
        this.internetPolicy = policy;
    }

    /**
     * @return the current LAN Encryption Policy.
     */
    public EncryptionPolicy getLanPolicy() {
        return lanPolicy;
    }

    /**
     * Sets the current LAN Encryption Policy.
     */
    public void setLanPolicy(EncryptionPolicy policy) {
        Reject.ifNull(policy, "Policy is null");
        this.lanPolicy = policy;
    }

    /**
     * Sets the identity manager to use.
     * 
     * @param identityManager
     */
    public void setIdentityManager(IdentityManager identityManager) {
        // Null is allowed; unknown or changed keys are then always rejected.
        this.identityManager = identityManager;
    }

    // KeyStore
    // ////////////////////////

    public KeyStoreManager getKeyStore() {
        return keyStore;
    }

    public KeyPair getKeyPair() {
        return keyStore.getKeyPair();
    }

    /**
     * @param handler
     * @return true if this handler can be accepted/identied/approve.
     */
    public boolean validateIdentity(ConnectionHandler handler) {
        // Validate identity of user
        if (handler instanceof EncryptedConnectionHandler) {
            // Only encrypted handlers can be validated; any other handler type falls into the else
            // branch below and fails.
            EncryptedConnectionHandler encryptedHandler = (EncryptedConnectionHandler) handler;
            // Both a remote identity carrying member info and a remote public key are required; if
            // either is missing, the check fails at once.
            boolean remoteIdentityMissing = encryptedHandler.getIdentity() == null
                || encryptedHandler.getIdentity().getMemberInfo() == null;
            boolean remoteKeyMissing = encryptedHandler.getEncryption().getRemotePublicKey() == null;
            if (remoteIdentityMissing || remoteKeyMissing) {
                logWarning("Unable to validate identity: connected? "
                    + encryptedHandler.isConnected() + ", remoteIdentityMissing? "
                    + remoteIdentityMissing + ", remoteKeyMissing? "
                    + remoteKeyMissing + ", handler: " + encryptedHandler);
                return false;
            }

            MemberInfo remoteInfo = encryptedHandler.getIdentity().getMemberInfo();

            // First contact, with no key stored for this member: the identity manager decides, and
            // an accepted key is stored, while a failed store returns false. If the key is
            // rejected or no manager exists, nothing is stored and the lookup below fails.
            if (!keyStore.hasPublicKey(remoteInfo)) {
                boolean accepted = false;
                // Give user the chance to verify identity/public key
                if (identityManager != null) {
                    accepted = identityManager.acceptNewIdentity(encryptedHandler);
                    if (!accepted) {
                        logInfo("Identity management rejected identity/public key of "
                            + remoteInfo.nick);
                    }
                }

                // store in keystore if accepted.
                if (accepted) {
                    if (!keyStore.storePublicKey(remoteInfo, encryptedHandler
                        .getEncryption().getRemotePublicKey()))
                    {
                        return false;
                    }
                }
            }

            // Validate identity.
            if (isFiner()) {
                logFiner("Validating identity/public key of " + remoteInfo.nick);
            }

            // This second lookup settles first contact. Example: a new key that the manager
            // accepts is stored above, matches the presented key here, and the method returns
            // true.
            if (!keyStore.hasPublicKey(remoteInfo)) {
                logWarning("Public key of " + remoteInfo.nick
                    + " not in keystore");
                return false;
            } else if (!keyStore.getPublicKey(remoteInfo).equals(
                encryptedHandler.getEncryption().getRemotePublicKey()))
            {
                // The stored key differs from the presented one; only explicit approval by the
                // identity manager replaces the stored key, and every other outcome returns false.
                logFine("Possible security breach found (public key mismatch) for: "
                    + remoteInfo.nick);

                boolean accepted = false;

                // Give user the chance to verify identity/public key
                if (identityManager != null) {
                    accepted = identityManager.acceptKeyMismatch(encryptedHandler);
                }
                if (accepted) {
                    // store in keystore if accepted.
                    if (!keyStore.storePublicKey(remoteInfo, encryptedHandler
                        .getEncryption().getRemotePublicKey()))
                    {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else {
            // A handler without encryption can never pass this check.
            logWarning("Hanlder: " + handler + ". class: "
                + handler.getClass().getName());
            logWarning("Not storing public key of new friend: No public key / encrypted transfer for "
                + handler);
            return false;
        }
        // Reached only when the stored key equals the presented one, or when a new or changed key
        // was accepted and stored.
        return true;

    }

    /**
     * Validates connectionhandlers of folder members
     * 
     * @param folder
     */
    private void validateFolderMembers(Folder folder) {
        // Checks every member that has a connection, skipping unencrypted connections and the
        // local member; a member that fails gets a Problem message sent asynchronously and its
        // connection shut down.
        Reject.ifNull(folder, "Folder is null");
        for (Member member : folder.getMembersAsCollection()) {
            ConnectionHandler handler = member.getPeer();
            if (handler != null) {
                if (handler.isEncrypted() && !member.isMySelf()) {
                    logFine("Checking identity of: " + member);
                    if (!validateIdentity(handler)) {
                        handler.sendMessagesAsynchron(new Problem(
                            "Unable to validate identity", true, 666));
                        handler.shutdown();
                    }
                }
            }
        }
    }

    /**
     * Validates connectionhandlers of this member
     * 
     * @param member
     */
    private void validateMember(Member member) {
        // Same check as validateFolderMembers for a single member; MembershipListener uses it when
        // a member joins a folder.
        Reject.ifNull(member, "Member is null");
        ConnectionHandler handler = member.getPeer();
        if (handler != null) {
            if (handler.isEncrypted() && !member.isMySelf()) {
                logFine("Checking identity of: " + member);
                if (!validateIdentity(handler)) {
                    handler.sendMessagesAsynchron(new Problem(
                        "Unable to validate identity", true, 666));
                    handler.shutdown();
                }
            }
        }
    }

    // Listener
    // /////////////

    /**
     * Validates the identity of newly added friends and removes keys of
     * removed friends.
     */
    private final class NodeListener extends NodeManagerAdapter {
        @Override
        public void friendAdded(NodeManagerEvent e) {
            // Only an existing encrypted connection is checked; a friend with no connection or a
            // plain one is left alone here.
            ConnectionHandler handler = e.getNode().getPeer();
            logFine("New Friend: Adding key to keystore: " + e.getNode());

            if (handler != null && handler.isEncrypted()) {
                if (!validateIdentity(handler)) {
                    handler.sendMessagesAsynchron(new Problem(
                        "Unable to validate identity", true, 666));
                    handler.shutdown();
                }
            }
        }

        @Override
        public void friendRemoved(NodeManagerEvent e) {
            // The key is removed only when the node has joined no folder; otherwise it is kept.
            if (!e.getNode().hasJoinedAnyFolder()) {
                // Remove node from keystore, he does not share with us.
                keyStore.removeKey(e.getNode().getInfo());
            }
        }

        /**
         * Returning false keeps these events off the Swing event dispatch thread.
         */
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    /**
     * Keeps the membership listener attached to the folders in the repository and checks members
     * whenever a folder appears.
     */
    private class RepositoryListener extends FolderRepositoryAdapter {

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            e.getFolder().addMembershipListener(membershipListener);
            validateFolderMembers(e.getFolder());
        }

        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            e.getFolder().removeMembershipListener(membershipListener);
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            // A moved folder is a new Folder object, so the listener is moved from the old object
            // to the new one before its members are checked.
            e.getOldFolder().removeMembershipListener(membershipListener);
            e.getFolder().addMembershipListener(membershipListener);
            validateFolderMembers(e.getFolder());
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    /**
     * Listens for folder joins, and validates keys of new members.
     * 
     */
    private class MembershipListener implements FolderMembershipListener {

        @Override
        public void memberJoined(FolderMembershipEvent folderMembershipEvent) {
            validateMember(folderMembershipEvent.getMember());
        }

        /**
         * Members leaving a folder need no identity check.
         */
        @Override
        public void memberLeft(FolderMembershipEvent folderMembershipEvent) {
        }

        /**
         * Returning false keeps membership events off the Swing event dispatch thread.
         */
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    // Policy persistence
    // //////////////////////////////////////////////////

    void savePolicies() {
        // Stores the enum constant names, which loadPolicies reads back with valueOf; the
        // configuration is saved at once.
        ConfigurationProEntry.ENCRYPTION_POLICY_INET.setValue(getController(),
            getInternetPolicy().name());
        ConfigurationProEntry.ENCRYPTION_POLICY_LAN.setValue(getController(),
            getLanPolicy().name());
        getController().saveConfig();
    }

    /**
     * Reverse of savePolicies; the setters reject null, so a configuration value that yields no
     * policy stops start here.
     */
    private void loadPolicies() {
        setInternetPolicy(EncryptionPolicy
            .valueOf(ConfigurationProEntry.ENCRYPTION_POLICY_INET
                .getValue(getController())));
        setLanPolicy(EncryptionPolicy
            .valueOf(ConfigurationProEntry.ENCRYPTION_POLICY_LAN
                .getValue(getController())));

    }

}
