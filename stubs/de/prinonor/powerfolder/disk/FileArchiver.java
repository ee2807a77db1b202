// Stand-in for the host program's file archiver: old versions kept under the folder's .archive directory.
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

public class FileArchiver extends Loggable {

    private final Path archiveDir;

    FileArchiver(Path archiveDir) {
        this.archiveDir = archiveDir;
    }

    /**
     * Deletes every file under the archive directory last modified before the date.
     *
     * @return the number of files deleted.
     */
    public int cleanupOldArchiveFiles(Date olderThan) {
        if (!Files.isDirectory(archiveDir)) {
            return 0;
        }
        long limit = olderThan.getTime();
        int[] deleted = new int[1];
        try {
            Files.walkFileTree(archiveDir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile() && attrs.lastModifiedTime().toMillis() < limit) {
                        try {
                            Files.delete(file);
                            deleted[0]++;
                        } catch (IOException e) {
                            logWarning("Unable to delete archive file " + file + ": " + e);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    logWarning("Unable to read " + file + ": " + e);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            logWarning("Unable to clean up archive " + archiveDir + ": " + e, e);
        }
        logInfo("Deleted " + deleted[0] + " archive files older than " + olderThan + " in "
            + archiveDir);
        return deleted[0];
    }
}
