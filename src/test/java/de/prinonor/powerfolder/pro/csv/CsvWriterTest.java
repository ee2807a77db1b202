/*
 * Tests CsvWriter with three columns over String arrays. The first test writes to a StringWriter
 * and checks the separator, quoting, "n/a" for a null value and "ERR" for a column whose value
 * throws. The second test writes to files and checks that the title and column line go only into a
 * new file, and that a later writer appends rows.
 */
package de.prinonor.powerfolder.pro.csv;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

/**
 * The project's CSV writer: separator, quoting, n/a, ERR and the header of new files.
 */
public class CsvWriterTest {

    /**
     * Wraps a name and a lambda as a CsvWriter.Column, so each column below fits on one line.
     */
    private static CsvWriter.Column<String[]> column(String name,
        Function<String[], String> value)
    {
        return new CsvWriter.Column<String[]>() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getValue(String[] item) {
                return value.apply(item);
            }
        };
    }

    /**
     * The third column parses field 0 as an int and doubles it. "21" gives "42", but "x" throws
     * NumberFormatException, which the expected output shows as ERR.
     */
    private static final List<CsvWriter.Column<String[]>> COLUMNS = Arrays.asList(
        column("Name", r -> r[0]), column("Note", r -> r[1]),
        column("Length", r -> String.valueOf(Integer.parseInt(r[0]) * 2)));

    @Test
    public void quotesSeparatorWritesNaForNullAndErrForFailingColumn() throws Exception {
        StringWriter out = new StringWriter();
        CsvWriter<String[]> writer = new CsvWriter<String[]>(out, COLUMNS);
        // The expected string starts with the first row, so a header set on a writer over a Writer
        // must not be written.
        writer.setHeader("ignored for a given writer");
        writer.writeAll(Arrays.asList(new String[] {"21", "a;b"},
            new String[] {"x", null}));
        // "a;b" contains the separator and so is quoted; the null note of the second row becomes
        // n/a.
        assertEquals("21;\"a;b\";42\n" + "x;n/a;ERR\n", out.toString());

        StringWriter comma = new StringWriter();
        writer = new CsvWriter<String[]>(comma, COLUMNS);
        // With ',' as the separator, "a;b,c" is still quoted because it contains a comma.
        writer.setSeparator(',');
        writer.writeAll(Arrays.<String[]>asList(new String[] {"1", "a;b,c"}));
        assertEquals("1,\"a;b,c\",2\n", comma.toString());
    }

    @Test
    public void headerOnlyForNewFileThenAppends() throws Exception {
        // The directory "sub" does not exist yet, so the writer must create the parent
        // directories.
        Path file = Files.createTempDirectory("csv").resolve("sub/list.csv");
        CsvWriter<String[]> writer = new CsvWriter<String[]>(file, COLUMNS);
        writer.setHeader("My list");
        writer.writeAll(Arrays.<String[]>asList(new String[] {"1", "one"}));
        writer.closeWriter();

        // A second writer on the now existing file: the expected text has the title and column
        // line once, followed by both rows.
        writer = new CsvWriter<String[]>(file, COLUMNS);
        writer.setHeader("My list");
        writer.writeAll(Arrays.<String[]>asList(new String[] {"2", "two"}));
        writer.closeWriter();

        assertEquals("# My list\nName;Note;Length\n1;one;2\n2;two;4\n",
            new String(Files.readAllBytes(file), StandardCharsets.UTF_8));

        // A new file without setHeader gets the column line but no "# " title line.
        Path noTitle = file.resolveSibling("plain.csv");
        writer = new CsvWriter<String[]>(noTitle, COLUMNS);
        writer.writeAll(Arrays.<String[]>asList(new String[] {"3", "three"}));
        writer.closeWriter();
        assertEquals("Name;Note;Length\n3;three;6\n",
            new String(Files.readAllBytes(noTitle), StandardCharsets.UTF_8));
    }
}
