// Stand-in for the host program's scan result: files found new, changed or deleted by one folder scan.
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.light.FileInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ScanResult {

    private final List<FileInfo> newFiles;
    private final List<FileInfo> changedFiles;
    private final List<FileInfo> deletedFiles;

    public ScanResult(List<FileInfo> newFiles, List<FileInfo> changedFiles,
        List<FileInfo> deletedFiles)
    {
        this.newFiles = Collections.unmodifiableList(newFiles);
        this.changedFiles = Collections.unmodifiableList(changedFiles);
        this.deletedFiles = Collections.unmodifiableList(deletedFiles);
    }

    public Collection<FileInfo> getNewFiles() {
        return newFiles;
    }

    public Collection<FileInfo> getChangedFiles() {
        return changedFiles;
    }

    public Collection<FileInfo> getDeletedFiles() {
        return deletedFiles;
    }

    public boolean isChangeDetected() {
        return !newFiles.isEmpty() || !changedFiles.isEmpty() || !deletedFiles.isEmpty();
    }

    @Override
    public String toString() {
        return "ScanResult: " + newFiles.size() + " new, " + changedFiles.size() + " changed, "
            + deletedFiles.size() + " deleted";
    }
}
