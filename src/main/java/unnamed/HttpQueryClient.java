/*
 * Sends a REST request to the configured metric server over HTTP and returns the whole response
 * body as a string. The URL joins the server's host, port and index with the request path, any
 * body is streamed as UTF-8 JSON, and I/O failures become a QueryException. Each call opens its
 * own connection and disconnects it on exit.
 */
package unnamed;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Optional;

/**
 * Sends queries to the metric server and returns the results as a string.
 */
public class HttpQueryClient implements QueryExecutor {
    private static final String LOG_TAG = "QueryClient";
    private static final String URL_FORMAT = "http://%s:%d/%s";

    private final Optional<MetricServerConfiguration> metricServer;
    /**
     * Empty means no connect timeout is set, leaving the URLConnection default; a null passed to
     * the second constructor also ends up empty.
     */
    private Optional<Integer> connectTimeout = Optional.empty();

    public HttpQueryClient(Optional<MetricServerConfiguration> metricServer) {
        this.metricServer = metricServer;
    }

    public HttpQueryClient(Optional<MetricServerConfiguration> metricServer, Integer connectTimeout) {
        this.metricServer = metricServer;
        this.connectTimeout = Optional.ofNullable(connectTimeout);
    }

    /**
     * Sends a query to the configured metric server and returns the responses as
     * a string.
     *
     * @param query
     * The query to send to the server.
     *
     * @throws QueryException
     * If there are problems running the query on the server.
     *
     * @return
     * A string representing the response from the server.
     */
    @Override
    public String execute(RestRequest query) throws QueryException {
        String OPERATION_NAME = "sendQuery";

        // Fails before any connection is made when no server was supplied.
        if (!metricServer.isPresent()) {
            throw new QueryException("Metric server not configured.");
        }
        MetricServerConfiguration metricServerInfo = metricServer.get();
        final String url = String.format(URL_FORMAT,
                                         metricServerInfo.getServer(),
                                         metricServerInfo.getPort(),
                                         metricServerInfo.getIndex())
                + query.getPath();

        if (AuditLog.getLogger().isInfoEnabled()) {
            AuditLog.getLogger().info(LOG_TAG, OPERATION_NAME, String.format("Connecting to %s", url));
        }

        HttpURLConnection connection = null;
        try {
            final URL actualUrl = new URL(url);
            URLConnection uc = actualUrl.openConnection();
            // Only the connect timeout is applied; no read timeout is set here.
            connectTimeout.ifPresent(uc::setConnectTimeout);
            connection = (HttpURLConnection) uc;
            connection.setRequestMethod(query.getMethod());

            String queryText = query.getBody();
            if (AuditLog.getLogger().isDebugEnabled()) {
                AuditLog.getLogger().debug(LOG_TAG, OPERATION_NAME, String.format("Query: %s", queryText));
            }
            byte[] data = queryText.getBytes(Charsets.UTF_8);
            // The byte count, not the character count, is used because fixed-length streaming must
            // match exactly the bytes written below.
            int dataForWriteLength = data.length;
            // An empty body sends nothing and skips output mode and the content type.
            if (dataForWriteLength > 0) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(dataForWriteLength);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.connect();

                try (OutputStream wr = connection.getOutputStream()) {
                    wr.write(data);
                } catch (IOException e) {
                    throw new QueryException(String.format("ERROR: While sending data \"%s\"." , queryText), e);
                }
            } else {
                connection.connect();
            }

            final byte[] buffer = new byte[2048];
            int bytesRead;

            final StringBuilder responses = new StringBuilder();
            final InputStream errorStream  = connection.getErrorStream();
            // When the connection reports an error stream, its body is read instead of the normal
            // input stream and returned like a success, so callers must inspect the text.
            try (InputStream is = errorStream != null ? errorStream : connection.getInputStream()){
                bytesRead = is.read(buffer);
                while (bytesRead != -1) {
                    responses.append(new String(buffer, 0, bytesRead, Charsets.UTF_8));
                    bytesRead = is.read(buffer);
                }
            }
            if (AuditLog.getLogger().isInfoEnabled()) {
                AuditLog.getLogger().info(LOG_TAG, OPERATION_NAME, String.format("Read %d for response.", responses.length()));
            }
            if (AuditLog.getLogger().isDebugEnabled()) {
                AuditLog.getLogger().debug(LOG_TAG, OPERATION_NAME, String.format("Response: %s", responses.toString()));
            }
            return responses.toString();
        } catch (IOException e) {
            // Any other I/O failure, including URL construction, is wrapped with the request body
            // for context.
            throw new QueryException("ERROR while running query: " + query.getBody(), e);
        } finally {
            // Runs on every exit path so the connection is released even when reading or writing
            // fails.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
