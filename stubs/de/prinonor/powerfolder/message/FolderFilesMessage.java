// Stand-in for the host program's file list message: a node's files of one folder, sent to other members.
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.light.FileInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FolderFilesMessage extends Message {

    private static final long serialVersionUID = 1L;

    private final String folderName;
    private final ArrayList<FileInfo> files;

    public FolderFilesMessage(String folderName, Collection<FileInfo> files) {
        this.folderName = folderName;
        this.files = new ArrayList<>(files);
    }

    public String getFolderName() {
        return folderName;
    }

    public List<FileInfo> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        return "FolderFilesMessage '" + folderName + "', " + files.size() + " files";
    }
}
