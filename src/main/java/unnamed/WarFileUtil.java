package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import wc.utils.war.warFileHandler;

/**
 * Rebuilds a war archive from a copy of it, leaving out entries by name.
 */
public final class WarFileUtil {

    private WarFileUtil() {
    }

    /**
     * Copies every file and folder of source (the archive copy named archiveName) into target,
     * except the files whose name, with a leading "/", is in skipped.
     */
    public static void copyEntries(String archiveName, warFileHandler source, warFileHandler target, List<String> skipped) throws IOException {
        copyFolder("", source, target, skipped);
    }

    private static void copyFolder(String dir, warFileHandler source, warFileHandler target, List<String> skipped) throws IOException {
        String listed = dir.isEmpty() ? "/" : dir;
        for (String file : source.listFiles(listed)) {
            if (skipped.contains("/" + file)) {
                continue;
            }
            try (InputStream in = source.openInputStream(dir + "/" + file);
                 OutputStream out = target.openOutputStream(dir + "/" + file)) {
                in.transferTo(out);
            }
        }
        for (String folder : source.listDirs(listed)) {
            target.addDirectory(dir + "/" + folder);
            copyFolder(dir + "/" + folder, source, target, skipped);
        }
    }
}
