/*
 * Fetches a remote file into a local path. createResult asks for the source path, and
 * createOutputStream opens the destination file, so the received data is written straight to disk
 * rather than held in memory.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileGetMessage extends CommMessage {

    private String sourcePath, destPath;
    private final static String TYPE_NAME = "commMessageFileGet";

    public FileGetMessage(String sourcePath, String destPath) {
        super();
        this.sourcePath = sourcePath;
        this.destPath = destPath;
    }

    @Override
    public RequestArgs createResult() {

        return MessageFactory.createFileRequest(sourcePath);
    }

    public String toXmlScript(String spacer) {

        StringBuilder sb = new StringBuilder();
        ArrayList args = new ArrayList();

        sb.append(spacer).append("<command>\n");

        String ins = spacer + "\t";
        sb.append(ins).append("<object class=\"")
                .append(getClass().getCanonicalName())
                .append("\" >\n");

        args.add(sourcePath);
        args.add(destPath);

        ins += "\t";
        sb.append(XmlWriter.toXml(args, ins)).append("\n");
        sb.append(spacer + "\t").append("</object>\n");
        sb.append(spacer).append("</command>\n");

        return sb.toString();

    }

    /**
     * FileOutputStream creates the file or truncates an existing one, and throws if the
     * destination directory is missing or the path cannot be written.
     */
    @Override
    public OutputStream createOutputStream()
            throws IOException {
        // create the output stream as the file
        return new FileOutputStream(destPath);
    }

    @Override
    public String getDescription() {
        // Only the source's file name is used, e.g. /a/b/report.txt gives "Getting file:
        // report.txt", so fetches of same-named files from different folders count as equal
        // messages.
        return "Getting file: " + new File(sourcePath).getName();
    }

    @Override
    public final boolean isSent() {
        return true;
    }

    public final String getSourcePath() {
        return sourcePath;
    }

    public final String getDestPath() {
        return destPath;
    }
}
