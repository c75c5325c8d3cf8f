/*
 * Streams a pending download as a zip archive straight into the HTTP response. The id is taken
 * from the request URI and removed from the shared static manager, so each id can be fetched only
 * once, and an unknown or expired id gets a 404.
 */
package wc.jetty.download;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZipDownloadServlet extends HttpServlet {
    private static final String CURRENT_CLASS_NAME = "jettyZipDownloadServlet";

    /**
     * Holds the current DownloadRequest's based on their
     * downloadId's.
     */
    public static final ZipDownloadManager downloadManager = new ZipDownloadManager();

    /**
     * Drops the first character, taken as the leading slash, and everything from the last dot on;
     * "/ab12.zip" gives "ab12" and "/ab12" also gives "ab12".
     */
    private String getRequestId(String uri)
    {
        int lastDot = uri.lastIndexOf(".");

        if(lastDot != -1)
            return uri.substring(1, lastDot);
        else
            return uri.substring(1);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        final String requestId = getRequestId(request.getRequestURI());

        final DownloadRequest downloadRequest = downloadManager.getRequest(requestId);

        //Invalid download request. Send a 404 to the client.
        if(downloadRequest == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        try (ZipOutputStream zipStream = new ZipOutputStream(response.getOutputStream())) {

            response.setContentType("application/zip");
            // Without a stored name the request id becomes the file name, e.g. ab12.zip.
            response.addHeader("Content-Disposition", "attachment; filename=" + downloadRequest.getDownloadName(requestId) + ".zip");

            Set<String> entryNames = new HashSet<>();
            for (Path path : downloadRequest.getFiles()) {
                // A file missing at download time is skipped without notice, so the zip can end up
                // empty. Entries are named by file name; a repeated file name gets a numeric prefix.
                if (Files.exists(path)) {
                    String entryName = path.getFileName().toString();
                    // add returns false for a name already taken: a second report.txt tries
                    // 1_report.txt, and a third finds that taken too and settles on 2_report.txt.
                    for (int n = 1; !entryNames.add(entryName); n++)
                        entryName = n + "_" + path.getFileName().toString();
                    zipStream.putNextEntry(new ZipEntry(entryName));

                    try (FileInputStream fileStream = new FileInputStream(path.toFile())) {
                        byte[] bs = new byte[2048];
                        // Only the i bytes actually read are written, so the last partial
                        // 2048-byte chunk is not padded.
                        for (int i; (i = fileStream.read(bs)) != -1; )
                            zipStream.write(bs, 0, i);
                    }
                }
            }

            // finish writes the zip central directory before the try block closes the stream.
            zipStream.finish();
        }
    }

}
