/*
 * Implements a Jetty RequestLog that writes one common-log-style line per request through the
 * wc.utils logging singleton, but only for paths ending in a suffix registered with setExtension.
 * Each line holds client address, remote user, timestamp, method, full URL, protocol, status, body
 * length, content type and user agent. Nothing is written while the logging singleton reports that
 * it is not ready, or while no suffix is registered.
 */
package wc.jetty;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

import unnamed.TimeUtils;

import wc.utils.logging.logging;

public class jettyLogger extends AbstractLifeCycle implements RequestLog {
    /**
     * Suffixes are compared with endsWith, so "php" matches /index.php but also /xphp. The set
     * drops duplicate registrations.
     */
    private Set<String> extensionsToPrint = new HashSet<>();

    public void setExtension(String extension) {
        extensionsToPrint.add(extension);
    }

    /**
     * Returns true at the first matching suffix; the set's lack of order does not matter for a yes
     * or no answer.
     */
    private final boolean extensionCheck(String path) {
        boolean found = false;
        for (final String extension : extensionsToPrint) {
            if (path.endsWith(extension)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * @see org.eclipse.jetty.server.RequestLog#log(org.eclipse.jetty.server.Request,
     *      org.eclipse.jetty.server.Response)
     * 
     * Writes a common-log-format style line through wc.utils.logging for
     * requests whose path ends with one of the registered extensions.
     */
    @Override
    public void log(Request request, Response response) {
        if (logging.getInstance().pmedReady()) {
            // Path info is preferred and the servlet path is the fallback; when both are null, the
            // request is not logged.
            String path = request.getPathInfo();
            if (path == null)
                path = request.getServletPath();
            if (path != null && extensionCheck(path)) {
                StringBuffer buf = new StringBuffer();
                buf.append(request.getRemoteAddr());
                buf.append(" ");
                String remoteUser = request.getRemoteUser();
                buf.append((remoteUser == null) ? "-" : remoteUser);
                buf.append(" ");
                // The formatted timestamp is followed by a literal -0000 offset and a closing
                // bracket.
                buf.append(TimeUtils.formatTimestamp(request.getTimeStamp()));
                buf.append(" -0000]");
                buf.append(" ");
                buf.append("\"");
                buf.append(request.getMethod());
                buf.append(" ");
                buf.append(request.getRequestURL());
                buf.append(" ");
                buf.append(request.getProtocol());
                buf.append("\"");
                buf.append(" ");
                int status = response.getStatus();
                // A status of zero or less is logged as 404. The three digits are written one char
                // at a time, so 200 becomes '2','0','0'.
                if (status <= 0)
                    status = 404;
                buf.append((char) ('0' + ((status / 100) % 10)));
                buf.append((char) ('0' + ((status / 10) % 10)));
                buf.append((char) ('0' + (status % 10)));
                buf.append(" ");
                long responseLength = response.getContentCount();
                if (responseLength >= 0) {
                    // Lengths up to 99999 are written digit by digit with no leading zeros; for
                    // example, 1234 gives 1,2,3,4 because the ten-thousands test fails. Larger
                    // lengths use Long.toString, and a negative count is logged as -.
                    if (responseLength > 99999) {
                        buf.append(Long.toString(responseLength));
                    } else {
                        if (responseLength > 9999)
                            buf.append((char) ('0' + ((responseLength / 10000) % 10)));
                        if (responseLength > 999)
                            buf.append((char) ('0' + ((responseLength / 1000) % 10)));
                        if (responseLength > 99)
                            buf.append((char) ('0' + ((responseLength / 100) % 10)));
                        if (responseLength > 9)
                            buf.append((char) ('0' + ((responseLength / 10) % 10)));
                        buf.append((char) ('0' + (responseLength % 10)));
                    }
                } else
                    buf.append("-");
                buf.append(" ");
                String responseType = response.getContentType();
                // A missing content type is written as _ rather than the - used for a missing
                // length.
                buf.append(responseType == null ? "_" : responseType);
                buf.append(" ");
                buf.append("\"");
                buf.append(request.getHeader("User-Agent"));
                buf.append("\"");
                logging.getInstance().pmin("jettyQuercus", "logHit", buf.toString());
            }
        }
    }

    @Override
    public void doStart() throws Exception {
        super.start();
    }

    @Override
    public void doStop() throws Exception {
        super.stop();
    }

}
