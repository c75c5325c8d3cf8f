package unnamed;

/**
 * One line read from a file in a list archive, with the name of the folder that held it.
 */
public class DataEntry {
    private final String folder;
    private final String line;

    public DataEntry(String folder, String line) {
        this.folder = folder;
        this.line = line;
    }

    public String getFolder() {
        return folder;
    }

    public String getLine() {
        return line;
    }

    public String getValue() {
        return line;
    }
}
