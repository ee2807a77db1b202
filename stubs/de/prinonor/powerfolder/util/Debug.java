// Stand-in for the host program's debug helpers: writes a folder's file list as CSV.
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.pro.csv.CsvWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Debug {

    private Debug() {
    }

    /**
     * Rewrites the file: the title as header, then one row per file (relative name, size,
     * modified), newest modification first.
     *
     * @return the file written, or null on failure.
     */
    public static Path writeFileListCSV(Path file, Collection<FileInfo> files, String title) {
        List<FileInfo> sorted = new ArrayList<>(files);
        sorted.sort(Comparator.comparingLong(FileInfo::getModifiedTime).reversed());
        List<CsvWriter.Column<FileInfo>> columns = List.of(
            column("Relative name", FileInfo::getRelativeName),
            column("Size", f -> String.valueOf(f.getSize())),
            column("Modified", f -> Format.formatDateCanonical(f.getModifiedDate())));
        CsvWriter<FileInfo> writer = null;
        try {
            Files.deleteIfExists(file);
            writer = new CsvWriter<>(file, columns);
            writer.setHeader(title);
            writer.writeAll(sorted);
            return file;
        } catch (Exception e) {
            Logger.getLogger(Debug.class.getName()).log(Level.WARNING,
                "Unable to write file list " + file + ": " + e, e);
            return null;
        } finally {
            if (writer != null) {
                writer.closeWriter();
            }
        }
    }

    private static CsvWriter.Column<FileInfo> column(String name,
        java.util.function.Function<FileInfo, String> value)
    {
        return new CsvWriter.Column<>() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getValue(FileInfo item) {
                return value.apply(item);
            }
        };
    }
}
