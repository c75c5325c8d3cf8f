/*
 * Fetches a page by URL into memory. createOutputStream hands the transport a fresh byte buffer,
 * and getPageContent reads that buffer back as text once the response has been written.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class PageGetMessage extends CommMessage {

    private String pageUrl;
    private ByteArrayOutputStream buff;

    private final static String TYPE_NAME = "commMessagePageGet";

    public PageGetMessage(String url) {
        super();
        this.pageUrl = url;
    }


    @Override
    public RequestArgs createResult() {
        return MessageFactory.createPageRequest(pageUrl);
    }

    public String toXmlScript(String spacer) {

        StringBuilder sb = new StringBuilder();
        ArrayList args = new ArrayList();

        sb.append(spacer).append("<command>\n");

        String ins = spacer + "\t";
        sb.append(ins).append("<object class=\"")
                .append(getClass().getCanonicalName())
                .append("\" >\n");

        args.add(pageUrl);

        ins += "\t";
        sb.append(XmlWriter.toXml(args, ins)).append("\n");
        sb.append(spacer + "\t").append("</object>\n");
        sb.append(spacer).append("</command>\n");

        return sb.toString();

    }

    /**
     * Each call replaces the buffer, so only what is written after the latest call is kept.
     */
    @Override
    public OutputStream createOutputStream()
            throws IOException {

        // create the output buffer
        buff = new ByteArrayOutputStream();
        return buff;
    }

    @Override
    public String getDescription() {
        return "Getting page: " + pageUrl;
    }

    @Override
    public final boolean isSent() {
        return false;
    }

    public String getPageContent() {
        // Returns an empty string before any output stream was created, and decodes the bytes with
        // the platform's default charset.
        return (buff != null) ? buff.toString() : "";
    }
}
