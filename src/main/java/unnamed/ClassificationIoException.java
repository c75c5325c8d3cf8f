/*
 * Checked exception for classification policy file reads and writes that carries the path of the
 * file involved, readable through getPath.
 */
package unnamed;

public class ClassificationIoException extends Exception {
    private String path;

    public ClassificationIoException(String path, String message) {
        super(message);
        this.path = path;
    }

    public ClassificationIoException(String path, String message, Throwable cause) {
        super(message, cause);
        this.path = path;
    }

    public String getPath(){
        return this.path;
    }
}
