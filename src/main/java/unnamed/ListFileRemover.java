package unnamed;

import java.io.File;

/**
 * Removes a list file from disk.
 */
public final class ListFileRemover {

    private ListFileRemover() {
    }

    /**
     * @return true when the file is gone afterwards, also when it was not there
     */
    public static boolean remove(String filename) {
        final File file = new File(filename);
        return file.delete() || !file.exists();
    }
}
