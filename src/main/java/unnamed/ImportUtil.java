package unnamed;

/**
 * Helpers of the groups and ids text-file import.
 */
public final class ImportUtil {

    private ImportUtil() {
    }

    /**
     * Drops what the previous text-file import left, the current import and its stored settings
     * and times, so that a new import starts clean.
     */
    public static void reset() {
        ImportTextfileManager.getInstance().setImport(null);
    }
}
