// Stand-in for the host program's file info: a file of a folder by relative name, size, date, deleted flag.
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

public class FileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String relativeName;
    private final long size;
    private final long modifiedTime;
    private final boolean deleted;

    /**
     * @param relativeName
     *            the path below the folder's base directory, '/' separated.
     */
    public FileInfo(String relativeName, long size, long modifiedTime, boolean deleted) {
        this.relativeName = relativeName;
        this.size = size;
        this.modifiedTime = modifiedTime;
        this.deleted = deleted;
    }

    public String getRelativeName() {
        return relativeName;
    }

    public long getSize() {
        return size;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public Date getModifiedDate() {
        return new Date(modifiedTime);
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * @return a deleted entry for this file, dated at the given time.
     */
    public FileInfo toDeleted(long time) {
        return new FileInfo(relativeName, size, time, true);
    }

    /**
     * @return true if both describe the same existing content: same name, size and date (2 s
     *         tolerance), neither deleted.
     */
    public boolean isSameVersion(FileInfo other) {
        return other != null && !deleted && !other.deleted
            && relativeName.equals(other.relativeName) && size == other.size
            && DateUtil.equalsFileDateCrossPlattform(modifiedTime, other.modifiedTime);
    }

    @Override
    public String toString() {
        return relativeName + " (" + size + " bytes, " + getModifiedDate()
            + (deleted ? ", deleted" : "") + ")";
    }
}
