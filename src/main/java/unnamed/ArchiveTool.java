package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import wc.utils.war.warFileHandler;

/**
 * Copies the folders and files of one war archive into another.
 */
public final class ArchiveTool {

    private ArchiveTool() {
    }

    /**
     * Copies everything under the folder dir of source ("" for the whole archive) to the same
     * paths in target.
     */
    public static void copyArchive(String dir, warFileHandler source, warFileHandler target) throws IOException {
        final String listed = dir.isEmpty() ? "/" : dir;
        for (String file : source.listFiles(listed)) {
            try (InputStream in = source.openInputStream(dir + "/" + file);
                 OutputStream out = target.openOutputStream(dir + "/" + file)) {
                in.transferTo(out);
            }
        }
        for (String folder : source.listDirs(listed)) {
            target.addDirectory(dir + "/" + folder);
            copyArchive(dir + "/" + folder, source, target);
        }
    }
}
