package de.prinonor.powerfolder.pro.csv;

import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;

/**
 * Simple CSV exporter.
 * 
 * @param <T>
 *            the type of the objects/items to write to the CSV.
 */
public class CsvWriter<T> extends Loggable {

    /**
     * Every row writes one field per column, in list order, so the header and all rows always have
     * the same field count.
     */
    private List<Column<T>> columns;
    private Path path;
    private Writer writer;
    private String header;
    private char separator = ';';

    /**
     * The file is opened lazily on the first write; the directory and file are created then, not
     * here.
     */
    public CsvWriter(Path exportFile, List<Column<T>> columns) {
        Reject.ifNull(columns, "Columns are null");
        Reject.ifTrue(columns.isEmpty(), "No columns found");
        this.columns = columns;
        this.path = exportFile;
    }

    /**
     * With a supplied writer no header is ever written, because openWriter only writes it when it
     * opens a file itself.
     */
    public CsvWriter(Writer writer, List<Column<T>> columns) {
        Reject.ifNull(columns, "Columns are null");
        Reject.ifTrue(columns.isEmpty(), "No columns found");
        Reject.ifNull(writer, "Writer is null");
        this.columns = columns;
        this.writer = writer;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public char getSeparator() {
        return separator;
    }

    public void setSeparator(char sep) {
        this.separator = sep;
    }

    public Path getPath() {
        return path;
    }

    /**
     * Only closes the writer if one exists; a later write on this instance reuses the closed
     * writer and fails.
     */
    public void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                logWarning("Unable to close csv. " + e, e);
            }
        }
    }

    private Writer openWriter() throws IOException {
        if (writer == null && path != null) {
            try {
                if (path.getParent() != null) {
                    Files.createDirectories(path.getParent());
                }
                StandardOpenOption openOption;
                // An existing file is appended to, so repeated exports accumulate rows in the same
                // file.
                if (Files.exists(path)) {
                    openOption = StandardOpenOption.APPEND;
                } else {
                    openOption = StandardOpenOption.CREATE;
                }
                BufferedOutputStream os = new BufferedOutputStream(
                    Files.newOutputStream(path, openOption));
                writer = new OutputStreamWriter(os, "UTF-8");

                // Write header at new files
                if (Files.notExists(path) || Files.size(path) == 0) {
                    writeHeader();
                }
            } catch (Exception e) {
                // The failure is logged and passed on to the caller.
                logWarning("Unable to open csv file " + path + ". " + e, e);
                throw e;
            }
        }
        return writer;
    }

    private void writeHeader() throws IOException {
        Writer w = openWriter();
        // A blank header adds no comment line; otherwise it is written as "# header".
        if (StringUtils.isNotBlank(header)) {
            w.write("# " + header);
            w.write("\n");
        }
        boolean first = true;
        for (Column<T> column : columns) {
            if (!first) {
                w.write(separator);
            }
            w.write(column.getName());
            first = false;
        }
        w.write("\n");
    }

    /**
     * Flushes but does not close; call closeWriter when done.
     */
    public void writeAll(Collection<T> items) throws IOException {
        Writer w = openWriter();
        for (T item : items) {
            writeRow(w, item);
            w.write("\n");
        }
        w.flush();
    }

    private void writeRow(Writer w, T item) throws IOException {
        boolean first = true;
        for (Column<T> column : columns) {
            if (!first) {
                w.write(separator);
            }
            String value;
            try {
                value = column.getValue(item);
            } catch (Exception e) {
                logSevere("Unable to get column data (" + column.getName()
                    + ") from item: " + item + ". " + e, e);
                // A failing column writes "ERR" instead of aborting the whole export.
                value = "ERR";
            }
            // Values containing the separator, a quote or a line break are quoted, with quotes
            // doubled, e.g. a;b"c becomes "a;b""c" with ';'.
            if (value != null && (value.indexOf(separator) >= 0 || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0))
            {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            w.write(value != null ? value : "n/a");
            first = false;
        }
    }

    /**
     * A column definition.
     * 
     * @param <T>
     *            the type of the objects to write into the colum of the CSV.
     */
    public interface Column<T> {
        /**
         * @return the name/human readable title of the column.
         */
        String getName();

        /**
         * @param item
         *            the item to extract the value from.
         * @return the String/{@link Object#toString()} represenation of the
         *         value to write into the CSV.
         */
        String getValue(T item);
    }
}
