// Stand-in for the host program's folder membership listener: members joining and leaving a folder.
package de.prinonor.powerfolder.event;

public interface FolderMembershipListener {

    void memberJoined(FolderMembershipEvent folderMembershipEvent);

    void memberLeft(FolderMembershipEvent folderMembershipEvent);

    boolean fireInEventDispatchThread();
}
