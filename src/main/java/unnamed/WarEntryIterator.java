/*
 * Walks each folder under /Lists in a war archive and streams the named file's lines from every
 * folder that has it, one DataEntry of folder and line per step. The archive opens lazily on the
 * first hasNext. Each hasNext reads ahead one line, so next only packages what hasNext fetched,
 * and calling hasNext twice without next skips a line. An IO error or the end of the last file
 * closes the archive, and hasNext then returns false.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Iterator;

import wc.utils.war.warFileHandler;

public class WarEntryIterator implements Iterator<DataEntry> {
    private final String warPath;
    private final String fileName;
    private boolean opened = false;
    private BufferedReader reader = null;
    private warFileHandler war = null;
    private Throwable error = null;

    private String currentLine = null;
    private String currentFolder = null;

    private Iterator<String> folderIterator = null;

    public WarEntryIterator(String warPath, String fileName) {
        this.warPath = warPath;
        this.fileName = fileName;
    }

    private void openWar() {
        try {
            war = new warFileHandler(warPath);
            folderIterator =  listFolders().iterator();
            // opened is set only after the folder list is read, so when opening fails, error is
            // left set and the next check in hasNext closes the archive and stops.
            opened = true;
        } catch (IOException e) {
            error = e;
        }
    }

    public Collection<String> listFolders() throws IOException {
        return war.listDirs("/Lists");
    }

    public boolean isStopped() {
        return false;
    }

    private void closeWar() {
        try {
            if (war != null)
                war.close();
            opened = false;
        } catch (IOException e) {
            error = e;
        }
    }

    private boolean openNextFile() throws IOException {
        if (reader != null)
            reader.close();

        // isStopped returns false here, so the loop goes through every remaining folder until one
        // holds the file.
        while (!isStopped() && folderIterator.hasNext()) {
            currentFolder = folderIterator.next();
            final String warFilePath = "/Lists/" + currentFolder + "/" + fileName;
            if (war.fileExists(warFilePath)) {
                // InputStreamReader is built without a charset, so the file is decoded with the
                // platform default.
                reader = new BufferedReader(new InputStreamReader(war.openInputStream(warFilePath)));
                return true;
            }
        }
        return false;
    }

    private void readLine() throws IOException {
        currentLine = null;
        if (reader == null) {
            // No file opened yet; start with the first folder that has the file.
            if (!openNextFile()) {
                // No more files to process
                return;
            }
        }

        final String line = reader.readLine();
        if (line == null) {
            // ... end of file, start new one
            if (!openNextFile()) {
                // No more files to process
                return;
            }
            // The recursion reads the first line of the next file. If that file is empty it moves
            // on again, so each empty file in a row adds one level of depth.
            readLine(); // Read the first line of the new file.
        } else {
            currentLine = line;
        }
    }

    @Override
    public boolean hasNext() {
        if (!opened)
            openWar();
        if (error != null) {
            closeWar();
            return false;
        }

        boolean hasNext = false;
        try {
            readLine();
            hasNext = currentLine != null;
        } catch (IOException e) {
            error = e;
            closeWar();
            return false;
        }
        if (!hasNext)
            closeWar();
        return hasNext;
    }

    @Override
    public DataEntry next() {
        // next does no reading; it pairs the folder and line that the last hasNext fetched.
        return new DataEntry(currentFolder, currentLine);
    }
}
