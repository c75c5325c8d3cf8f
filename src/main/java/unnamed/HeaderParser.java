package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a list's header.bin. A header of the new update format carries a nine-character marker
 * line before its records (the form that ListHeaderLoader reads).
 */
public final class HeaderParser {
    private final boolean newFormat;

    private HeaderParser(boolean newFormat) {
        this.newFormat = newFormat;
    }

    public static HeaderParser parse(InputStream in) throws IOException {
        boolean marker = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while (!marker && (line = reader.readLine()) != null) {
                marker = line.length() == 9;
            }
        }
        return new HeaderParser(marker);
    }

    public boolean isNewFormat() {
        return newFormat;
    }
}
