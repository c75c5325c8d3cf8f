package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Reads, writes and copies whole text files (UTF-8) of the settings folder.
 */
public class FileLoader {

    public boolean fileExists(String path) {
        return Files.isRegularFile(Paths.get(path));
    }

    public boolean copyFile(String from, String to) {
        try {
            Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the content, replacing the file or, without replace, only into a new file.
     */
    public boolean putFile(String path, String content, boolean replace) {
        Path file = Paths.get(path);
        if (!replace && Files.exists(file)) {
            return false;
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the file's text, with its line ends when keepLineEnds is set and with the lines
     *         joined otherwise, or "ERROR" when it cannot be read
     */
    public String getFile(String path, boolean keepLineEnds) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return keepLineEnds ? text : text.replace("\r", "").replace("\n", "");
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
