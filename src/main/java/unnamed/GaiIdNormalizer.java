package unnamed;

public class GaiIdNormalizer {

    private static String FORMATTER_NAME = "GaiIdFormatter";

    private boolean caseSensitive;

    private boolean keepDomain;

    public GaiIdNormalizer(boolean caseSensitive, boolean keepDomain) {
        this.caseSensitive = caseSensitive;
        this.keepDomain = keepDomain;
    }

    public String normalize(String identifier) {
        try {
            if (identifier != null) {
                // Slashes are mapped first, so both separator styles are stripped by the single
                // backslash search below.
                if (identifier.lastIndexOf("/") != -1) {
                    identifier = identifier.replace('/', '\\');
                }
                if (!caseSensitive) {
                    identifier = identifier.toLowerCase();
                }
                if (!keepDomain) {
                    // The prefix is removed before the suffix, so an "@" that appears only before
                    // the last backslash is already gone.
                    int backlashPos = identifier.lastIndexOf("\\");
                    if (backlashPos > -1) {
                        identifier =
                                identifier.substring(backlashPos + 1, identifier.length());
                    }

                    int ampPos = identifier.lastIndexOf("@");
                    if (ampPos > -1) {
                        identifier = identifier.substring(0, ampPos);
                    }
                }
            }
        } catch (Exception e) {
        }

        // A null identifier comes back as an empty string.
        return identifier == null ? "" : identifier;
    }
}
