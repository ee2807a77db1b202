// Stand-in for the host program's folder statistic: local size and sync percentages from the file lists.
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.FileInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FolderStatistic {

    private final Folder folder;

    FolderStatistic(Folder folder) {
        this.folder = folder;
    }

    /**
     * @return the sum of the sizes of the folder's existing files.
     */
    public long getLocalSize() {
        long sum = 0;
        for (FileInfo file : folder.getKnownFiles()) {
            sum += file.getSize();
        }
        return sum;
    }

    /**
     * @return the share (0-100) of files that this node and the member have in the same version,
     *         out of all files either has. 100 for this node itself, for two empty lists, and -1
     *         for a node that is not a member.
     */
    public double getSyncPercentage(Member member) {
        if (member == null) {
            return -1;
        }
        if (member.isMySelf()) {
            return 100;
        }
        Collection<FileInfo> remoteFiles = folder.getRemoteFiles(member);
        if (remoteFiles == null) {
            return -1;
        }
        return compare(folder.getKnownFiles(), remoteFiles);
    }

    /**
     * @return the average sync percentage of the other connected members; 100 when there is none.
     */
    public double getHarmonizedSyncPercentage() {
        double sum = 0;
        int count = 0;
        for (Member member : folder.getMembersAsCollection()) {
            if (!member.isMySelf()) {
                double percentage = getSyncPercentage(member);
                if (percentage >= 0) {
                    sum += percentage;
                    count++;
                }
            }
        }
        return count == 0 ? 100 : sum / count;
    }

    private static double compare(Collection<FileInfo> mine, Collection<FileInfo> theirs) {
        Map<String, FileInfo> myFiles = existing(mine);
        Map<String, FileInfo> theirFiles = existing(theirs);
        Set<String> all = new HashSet<>(myFiles.keySet());
        all.addAll(theirFiles.keySet());
        if (all.isEmpty()) {
            return 100;
        }
        int same = 0;
        for (String name : all) {
            FileInfo my = myFiles.get(name);
            if (my != null && my.isSameVersion(theirFiles.get(name))) {
                same++;
            }
        }
        return same * 100.0 / all.size();
    }

    private static Map<String, FileInfo> existing(Collection<FileInfo> files) {
        Map<String, FileInfo> map = new HashMap<>();
        for (FileInfo file : files) {
            if (!file.isDeleted()) {
                map.put(file.getRelativeName(), file);
            }
        }
        return map;
    }

    @Override
    public String toString() {
        return "FolderStatistic of " + folder.getName() + ": local size " + getLocalSize()
            + ", sync " + getHarmonizedSyncPercentage() + "%";
    }
}
