// Stand-in for the host program's folder: a directory whose files are scanned and compared with members' lists.
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.event.FolderMembershipEvent;
import de.prinonor.powerfolder.event.FolderMembershipListener;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.message.FolderFilesMessage;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Folder extends PFComponent {

    /** Directory below the base that holds archived old versions; not scanned. */
    public static final String ARCHIVE_DIR = ".archive";

    private final String name;
    private final Path localBase;
    private final FolderStatistic statistic;
    private final FileArchiver fileArchiver;
    /** The folder DB: relative name to file, including entries of deleted files. */
    private final Map<String, FileInfo> knownFiles = new LinkedHashMap<>();
    /** Member id to the member and its last received file list. */
    private final Map<String, RemoteFiles> remoteFiles = new ConcurrentHashMap<>();
    private final FolderListener folderListeners = ListenerSupportFactory
        .createListenerSupport(FolderListener.class);
    private final FolderMembershipListener membershipListeners = ListenerSupportFactory
        .createListenerSupport(FolderMembershipListener.class);

    public Folder(Controller controller, String name, Path localBase) {
        super(controller);
        this.name = name;
        this.localBase = localBase.toAbsolutePath().normalize();
        this.statistic = new FolderStatistic(this);
        this.fileArchiver = new FileArchiver(this.localBase.resolve(ARCHIVE_DIR));
    }

    public String getName() {
        return name;
    }

    public String getLocalizedName() {
        return name;
    }

    public Path getLocalBase() {
        return localBase;
    }

    public FolderStatistic getStatistic() {
        return statistic;
    }

    public FileArchiver getFileArchiver() {
        return fileArchiver;
    }

    public void addFolderListener(FolderListener listener) {
        ListenerSupportFactory.addListener(folderListeners, listener);
    }

    public void removeFolderListener(FolderListener listener) {
        ListenerSupportFactory.removeListener(folderListeners, listener);
    }

    public void addMembershipListener(FolderMembershipListener listener) {
        ListenerSupportFactory.addListener(membershipListeners, listener);
    }

    public void removeMembershipListener(FolderMembershipListener listener) {
        ListenerSupportFactory.removeListener(membershipListeners, listener);
    }

    /**
     * @return the existing (not deleted) files of the last scan.
     */
    public synchronized Collection<FileInfo> getKnownFiles() {
        List<FileInfo> files = new ArrayList<>();
        for (FileInfo file : knownFiles.values()) {
            if (!file.isDeleted()) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * @return this node and every connected node that sent its list of this folder.
     */
    public Collection<Member> getMembersAsCollection() {
        List<Member> members = new ArrayList<>();
        Member mySelf = getController().getMySelf();
        if (mySelf != null) {
            members.add(mySelf);
        }
        for (RemoteFiles remote : remoteFiles.values()) {
            if (remote.member.isConnected() && !remote.member.isMySelf()) {
                members.add(remote.member);
            }
        }
        return members;
    }

    public int getMembersCount() {
        return getMembersAsCollection().size();
    }

    /**
     * @return the member's last received file list, or null if it is no member.
     */
    Collection<FileInfo> getRemoteFiles(Member member) {
        RemoteFiles remote = remoteFiles.get(member.getId());
        return remote != null && remote.member.isConnected() ? remote.files : null;
    }

    /**
     * Lists the directory's files (without the archive), updates the folder DB, fires
     * scanResultCommitted and, on changes, sends the new list to the other members.
     *
     * @return the result, or null if the directory could not be read.
     */
    public ScanResult scan() {
        ScanResult result;
        synchronized (this) {
            Map<String, FileInfo> found;
            try {
                found = listFiles();
            } catch (IOException e) {
                logWarning("Unable to scan " + this + ": " + e);
                return null;
            }
            List<FileInfo> newFiles = new ArrayList<>();
            List<FileInfo> changedFiles = new ArrayList<>();
            List<FileInfo> deletedFiles = new ArrayList<>();
            for (FileInfo file : found.values()) {
                FileInfo known = knownFiles.get(file.getRelativeName());
                if (known == null || known.isDeleted()) {
                    newFiles.add(file);
                } else if (known.getSize() != file.getSize()
                    || known.getModifiedTime() != file.getModifiedTime())
                {
                    changedFiles.add(file);
                } else {
                    continue;
                }
                knownFiles.put(file.getRelativeName(), file);
            }
            long now = System.currentTimeMillis();
            for (FileInfo known : new ArrayList<>(knownFiles.values())) {
                if (!known.isDeleted() && !found.containsKey(known.getRelativeName())) {
                    FileInfo deleted = known.toDeleted(now);
                    knownFiles.put(deleted.getRelativeName(), deleted);
                    deletedFiles.add(deleted);
                }
            }
            result = new ScanResult(newFiles, changedFiles, deletedFiles);
        }
        if (result.isChangeDetected()) {
            logFine("Scanned " + this + ": " + result);
            sendFileListToMembers();
        }
        folderListeners.scanResultCommitted(new FolderEvent(this, result));
        folderListeners.statisticsCalculated(new FolderEvent(this));
        return result;
    }

    private Map<String, FileInfo> listFiles() throws IOException {
        Files.createDirectories(localBase);
        Map<String, FileInfo> found = new HashMap<>();
        Files.walkFileTree(localBase, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                if (dir.getParent() != null && dir.getParent().equals(localBase)
                    && dir.getFileName().toString().equals(ARCHIVE_DIR))
                {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (attrs.isRegularFile()) {
                    String relative = localBase.relativize(file).toString()
                        .replace(file.getFileSystem().getSeparator(), "/");
                    found.put(relative, new FileInfo(relative, attrs.size(),
                        attrs.lastModifiedTime().toMillis(), false));
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                logFine("Unable to read " + file + ": " + e);
                return FileVisitResult.CONTINUE;
            }
        });
        return found;
    }

    /**
     * Forgets the entries of files deleted before the time.
     */
    public void maintainFolderDB(long deletedBefore) {
        int removed = 0;
        synchronized (this) {
            for (Iterator<FileInfo> it = knownFiles.values().iterator(); it.hasNext();) {
                FileInfo file = it.next();
                if (file.isDeleted() && file.getModifiedTime() < deletedBefore) {
                    it.remove();
                    removed++;
                }
            }
        }
        logFine("Removed " + removed + " deleted-file entries of " + this);
    }

    /**
     * Sends this node's file list of the folder to the member.
     */
    public void sendFileList(Member member) {
        member.sendMessagesAsynchron(new FolderFilesMessage(name, getKnownFiles()));
    }

    private void sendFileListToMembers() {
        for (Member member : getMembersAsCollection()) {
            if (!member.isMySelf()) {
                sendFileList(member);
            }
        }
    }

    /**
     * Takes the file list a node sent of this folder; the node becomes a member if it was none.
     */
    void remoteFilesReceived(Member from, Collection<FileInfo> files) {
        RemoteFiles previous = remoteFiles.put(from.getId(),
            new RemoteFiles(from, new ArrayList<>(files)));
        if (previous == null) {
            logInfo(from.getNick() + " joined " + this);
            membershipListeners.memberJoined(new FolderMembershipEvent(this, from));
        }
        folderListeners.remoteContentsChanged(new FolderEvent(this));
        folderListeners.statisticsCalculated(new FolderEvent(this));
    }

    /**
     * The node is no member anymore (disconnected).
     */
    void memberDisconnected(Member member) {
        if (remoteFiles.remove(member.getId()) != null) {
            logInfo(member.getNick() + " left " + this);
            membershipListeners.memberLeft(new FolderMembershipEvent(this, member));
            folderListeners.statisticsCalculated(new FolderEvent(this));
        }
    }

    @Override
    public String toString() {
        return "Folder '" + name + "'";
    }

    private record RemoteFiles(Member member, List<FileInfo> files) {
    }
}
