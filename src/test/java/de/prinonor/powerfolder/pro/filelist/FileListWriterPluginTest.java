/*
 * Starts a node that loads FileListWriterPlugin for folder "docs", then reads Filelist.csv back
 * after folder scans. The tests check the title and column lines, the newest-first order by
 * modification time, and the quoting of a name that holds the separator. They also check that a
 * scan whose only new or changed file is the list itself leaves the list untouched, while any
 * other change rewrites it.
 */
package de.prinonor.powerfolder.pro.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestNodes;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.ScanResult;
import de.prinonor.powerfolder.light.FileInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A node loading the plug-in keeps Filelist.csv of its folder up to date from the folder scans.
 */
public class FileListWriterPluginTest {

    /**
     * The first line the plug-in writes, compared exactly.
     */
    private static final String TITLE = "# Filelist of folder 'docs'. "
        + "Sorted by change time - newest files ontop.";

    private static Path file(Path dir, String name, String date) throws IOException {
        // The content is the file's own name, so the size column equals the name's length:
        // "new.txt" is 7 bytes, which is checked below.
        Path file = Files.write(dir.resolve(name), name.getBytes(StandardCharsets.UTF_8));
        Files.setLastModifiedTime(file, FileTime.from(java.time.Instant.parse(date)));
        return file;
    }

    /** Starts a node with the plug-in and folder "docs"; only the start scan runs by itself. */
    private static Folder startNode(TestNodes nodes, Path dir) throws Exception {
        // A one-hour scan interval keeps periodic scans out of the test, so after the start scan
        // only explicit folder.scan() calls run.
        Controller node = nodes.start("lister", "PLUGINS",
            "pro.filelist.FileListWriterPlugin", "FOLDERS", "docs=" + dir,
            "SCAN_INTERVAL_SECONDS", "3600");
        return node.getFolderRepository().getFolder("docs");
    }

    /** @return the list's lines, none while it is missing. */
    private static List<String> lines(Path list) {
        try {
            return Files.readAllLines(list, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Returns an empty list while the file does not exist yet, so await can keep polling
            // instead of failing.
            return new ArrayList<String>();
        }
    }

    /** @return the relative names of the list's rows, in order, without the list itself. */
    private static List<String> names(Path list) {
        List<String> names = new ArrayList<String>();
        List<String> lines = lines(list);
        // Skips the title and column lines. Math.min keeps subList from throwing when the file is
        // missing or has fewer than two lines.
        for (String line : lines.subList(Math.min(2, lines.size()), lines.size())) {
            // A quoted name runs to its closing quote and keeps its quotes: a row starting
            // "\"b;c.txt\";" yields "\"b;c.txt\"". Any other name runs up to the first ';'.
            int end = line.startsWith("\"") ? line.indexOf('"', 1) + 1 : line.indexOf(';');
            String name = line.substring(0, end);
            // The list's own row is dropped, so the expected lists name only the user's files.
            if (!name.equals(FileListWriterPlugin.FILELIST_NAME)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Prefixes each entry with "new " or "changed ", so a single equality checks both kinds.
     */
    private static List<String> names(ScanResult result) {
        List<String> names = new ArrayList<String>();
        for (FileInfo file : result.getNewFiles()) {
            names.add("new " + file.getRelativeName());
        }
        for (FileInfo file : result.getChangedFiles()) {
            names.add("changed " + file.getRelativeName());
        }
        return names;
    }

    @Test
    public void listAfterScanWithNewFileIsNewestFirst() throws Exception {
        try (TestNodes nodes = new TestNodes()) {
            Path dir = Files.createDirectories(nodes.getDir().resolve("docs"));
            file(dir, "a.txt", "2023-01-01T10:00:00Z");
            file(dir, "b;c.txt", "2024-06-01T12:00:00Z");
            Folder folder = startNode(nodes, dir);
            Path list = dir.resolve(FileListWriterPlugin.FILELIST_NAME);
            // The start scan runs in the background, so the test polls until the list shows both
            // files, newest first.
            TestNodes.await("list after the start scan", 10000,
                () -> names(list).equals(Arrays.asList("\"b;c.txt\"", "a.txt")));

            file(dir, "new.txt", "2025-03-01T08:00:00Z");
            // The assertions below read the list right after scan() returns, with no wait.
            folder.scan();

            List<String> lines = lines(list);
            assertEquals(TITLE, lines.get(0));
            assertEquals("Relative name;Size;Modified", lines.get(1));
            assertEquals(Arrays.asList("new.txt", "\"b;c.txt\"", "a.txt"), names(list));
            assertTrue(lines.toString(),
                lines.stream().anyMatch(l -> l.startsWith("new.txt;7;2025-03-0")));
        }
    }

    @Test
    public void scanWhoseOnlyChangeIsTheListWritesNothing() throws Exception {
        try (TestNodes nodes = new TestNodes()) {
            Path dir = Files.createDirectories(nodes.getDir().resolve("docs"));
            file(dir, "a.txt", "2023-01-01T10:00:00Z");
            file(dir, "b.txt", "2024-01-01T10:00:00Z");
            Folder folder = startNode(nodes, dir);
            Path list = dir.resolve(FileListWriterPlugin.FILELIST_NAME);
            TestNodes.await("list after the start scan", 10000,
                () -> names(list).equals(Arrays.asList("b.txt", "a.txt")));
            List<String> written = lines(list);
            // Contents and timestamp are kept to prove that the next scans do not rewrite the
            // list.
            FileTime writtenAt = Files.getLastModifiedTime(list);

            // The list is new to the folder: not written again.
            assertEquals(Arrays.asList("new Filelist.csv"), names(folder.scan()));
            assertEquals(written, lines(list));
            assertEquals(writtenAt, Files.getLastModifiedTime(list));

            // The list changed (as after a rewrite): not written again.
            FileTime old = FileTime.from(java.time.Instant.parse("2001-01-01T00:00:00Z"));
            // An old timestamp makes the scan see the list as changed; that the timestamp then
            // stays old proves the list was not rewritten.
            Files.setLastModifiedTime(list, old);
            assertEquals(Arrays.asList("changed Filelist.csv"), names(folder.scan()));
            assertEquals(old, Files.getLastModifiedTime(list));
            // A third scan finds no change, because the list's new state was already recorded.
            assertFalse(folder.scan().isChangeDetected());

            // A real change still rewrites it.
            Files.delete(dir.resolve("a.txt"));
            folder.scan();
            assertEquals(Arrays.asList("b.txt"), names(list));
        }
    }
}
