/*
 * Wraps the report template builder REST endpoints under one base path, sending an X-WC-ID
 * identity header with every request. Each public method builds a Jackson-free request, passes it
 * to execute, and parses the returned body with Jackson into MinReportTemplate lists or a single
 * ReportTemplate. execute creates and closes a new HTTP client per request, using the stored
 * headers and SSL context. It turns 200 into the body text, 204 into the status line text, and any
 * other status or transport error into an empty Optional. Every failure is logged and becomes an
 * empty collection or an empty Optional, so callers never see an exception.
 */
package unnamed;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

import wc.config.adapter.common.reporttemplates.entity.MinReportTemplate;
import wc.config.adapter.common.reporttemplates.entity.ReportTemplate;

/**
 * Rest client for communicating with reporttemplatebuilder.
 *
 */
public class TemplateRestClient
{
    private static final String LOG_NAME = "TemplateRestClient";

    /**
     * This stays null if the SSL context cannot be built, and it is passed to the client builder
     * unchanged in execute.
     */
    private SSLContext sslContext;

    private final String basePath;

    /**
     * This list holds only the identity header and is set as the default headers on every client
     * built in execute.
     */
    private final List<Header> headers = new ArrayList<>();

    public TemplateRestClient(String basePath, String encodedCredentials)
    {
        this.basePath = basePath;
        // The encoded identity goes into the header exactly as given. An empty string from
        // ReportTemplateComposite still produces the header, with an empty value.
        this.headers.add(new BasicHeader("X-WC-ID", encodedCredentials));

        try
        {
            // Validates server certificates against the platform's default trust store.
            this.sslContext = new SSLContextBuilder().loadTrustMaterial((KeyStore) null, null).build();
        }
        catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e)
        {
            // A failure here is only logged. The constructor completes and the client is still
            // usable with a null SSL context.
            if (AppLogger.getLogger().isErrorEnabled())
            {
                AppLogger.getLogger().error(LOG_NAME, "constructor", String.format("ERROR: Unable to create SSL Context. %s", e));
                AppLogger.getLogger().logStackTrace(LOG_NAME, "getReports", e);
            }
        }
    }

    /**
     * Removes all reports from the report template builder.
     */
    public void deleteReports(){
        HttpDelete request = new HttpDelete(String.format("%s/reports", this.basePath));
        Optional<String> response = execute(request);

        if(response.isPresent()){

            if(AppLogger.getLogger().isInfoEnabled()){
                AppLogger.getLogger().info(LOG_NAME, "removeReports", String.format("Removing report templates response: %s", response.get()));
            }

            // Remove orphaned fields too.
            HttpDelete fieldsRequest = new HttpDelete(String.format("%s/fields/orphans", this.basePath));
            // The response variable is reused, so the check below reports on the fields delete,
            // not the reports delete.
            response = execute(fieldsRequest);

            if(response.isPresent() && AppLogger.getLogger().isInfoEnabled()){
                AppLogger.getLogger().info(LOG_NAME, "removeReports", String.format("Removing orphaned fields response: %s", response.get()));
            }
        }
    }

    /**
     * Requests of a list of all reports from the ReportTemplateBuilder service.
     *
     * @return A collection of reports minimal view.
     */
    public Collection<MinReportTemplate> listReports()
    {
        // The minview endpoint returns summaries, which are parsed as a JSON array of
        // MinReportTemplate.
        HttpGet get = new HttpGet(String.format("%s/reports/minview", this.basePath));
        Optional<String> response = execute(get);

        if(response.isPresent())
        {
            try
            {
                ObjectMapper mapper = new ObjectMapper();
                // Building a CollectionType keeps the element type for Jackson, so each array
                // element becomes a MinReportTemplate instead of a generic map.
                CollectionType mapType = mapper.getTypeFactory().constructCollectionType(List.class, MinReportTemplate.class);
                // A 204 reply makes the response text the status line, which is not JSON. Parsing
                // it throws an IOException, and the method falls through to the empty list.
                return (List<MinReportTemplate>) mapper.readValue(response.get(), mapType);
            }
            catch (IOException e)
            {
                if (AppLogger.getLogger().isErrorEnabled())
                {
                    AppLogger.getLogger().error(LOG_NAME, "getReports", String.format("ERROR: Unable to convert response \"%s\". %s", response, e));
                    AppLogger.getLogger().logStackTrace(LOG_NAME, "getReports", e);
                }
            }
        }

        // This is reached on a non-200/204 status, a transport failure, or a body that cannot be
        // parsed.
        return Collections.emptyList();
    }

    /**
     * Gets a report by its id. The id is the primary key.
     *
     * @param reportId The primary key for the report.
     *
     * @return A detailed report template.
     */
    public Optional<ReportTemplate> getReport(Long reportId)
    {
        HttpGet request = new HttpGet(String.format("%s/reports/%d", this.basePath, reportId));
        Optional<String> response = execute(request);

        if (response.isPresent())
        {
            try
            {
                ObjectMapper mapper = new ObjectMapper();
                // ofNullable covers a body that is the JSON literal null, for which Jackson
                // returns null instead of an object.
                return Optional.ofNullable(mapper.readValue(response.get(), ReportTemplate.class));
            }
            catch (IOException e)
            {
                if (AppLogger.getLogger().isErrorEnabled())
                {
                    AppLogger.getLogger().error(LOG_NAME, "getReport", String.format("ERROR: Unable to convert report id %d response \"%s\". %s", reportId, response, e));
                    AppLogger.getLogger().logStackTrace(LOG_NAME, "getReport", e);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Returns the report summaries that match one key and value pair, or an empty list when the
     * URI cannot be built, the request fails, or the reply cannot be parsed.
     */
    public Collection<MinReportTemplate> findReports(String key, String value){

        try{
            // URIBuilder adds key and value as encoded query parameters. For example, key "name"
            // and value "daily" produce basePath/reports/filter?key=name&value=daily.
            URIBuilder builder = new URIBuilder(String.format("%s/reports/filter", this.basePath)).setParameter("key", key).setParameter("value", value);

            HttpGet request = new HttpGet(builder.build());
            Optional<String> response = execute(request);

            if (response.isPresent())
            {
                try
                {
                    ObjectMapper mapper = new ObjectMapper();
                    CollectionType mapType = mapper.getTypeFactory().constructCollectionType(List.class, MinReportTemplate.class);
                    return (List<MinReportTemplate>) mapper.readValue(response.get(), mapType);
                }
                catch (IOException e)
                {
                    if (AppLogger.getLogger().isErrorEnabled())
                    {
                        AppLogger.getLogger().error(LOG_NAME, "getReportContainingFilter", String.format("ERROR: Unable to convert response \"%s\". %s", response, e));
                        AppLogger.getLogger().logStackTrace(LOG_NAME, "getReportContainingFilter", e);
                    }
                }
            }
        }
        catch (URISyntaxException e)
        {
            if (AppLogger.getLogger().isErrorEnabled())
            {
                AppLogger.getLogger().error(LOG_NAME, "getReportContainingFilter", String.format("ERROR: Unable to create uri for basepath %s. %s", this.basePath, e));
                AppLogger.getLogger().logStackTrace(LOG_NAME, "getReportContainingFilter", e);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Sends one request and maps the outcome to an Optional: the body on 200, the status line on
     * 204, and empty on any other status or an IOException.
     */
    private Optional<String> execute(HttpUriRequest request)
    {
        // The client is closed by try-with-resources when the method returns, so no connection
        // state is shared between requests.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setUserAgent("Northwind Interproduct Communication").setDefaultHeaders(this.headers).setSSLContext(
                        this.sslContext).build())
        {
            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 204)
            {
                // A 204 reply has no body, so the status line is returned to keep the result
                // present and let callers such as deleteReports treat it as success.
                return Optional.of(response.getStatusLine().toString());
            }
            else if (statusCode != 200)
            {
                if (AppLogger.getLogger().isErrorEnabled())
                {
                    AppLogger.getLogger().error(LOG_NAME, "sendRequest", String.format("ERROR: Invalid ResultCode %s from REST API at \"%s\"", statusCode, request.getRequestLine()));
                }

                // Statuses other than 200 and 204 are logged with the request line, and callers
                // see them as no result.
                return Optional.empty();
            }

            // EntityUtils reads the whole body into a string using the charset the entity
            // declares.
            return Optional.ofNullable(EntityUtils.toString(response.getEntity()));
        }
        catch (IOException e)
        {
            if (AppLogger.getLogger().isErrorEnabled())
            {
                AppLogger.getLogger().error(LOG_NAME, "sendRequest", String.format("ERROR: Unable to communicate with REST API at \"%s\". %s", request.getRequestLine(), e));
                AppLogger.getLogger().logStackTrace(LOG_NAME, "sendRequest", e);
            }
        }

        // This is reached only after an IOException from sending the request or reading the body.
        return Optional.empty();
    }
}
