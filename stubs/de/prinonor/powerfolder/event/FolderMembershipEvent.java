// Stand-in for the host program's folder membership event: the folder and the member.
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.Folder;

import java.util.EventObject;

public class FolderMembershipEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient Member member;

    public FolderMembershipEvent(Folder folder, Member member) {
        super(folder);
        this.member = member;
    }

    public Folder getFolder() {
        return (Folder) getSource();
    }

    public Member getMember() {
        return member;
    }
}
