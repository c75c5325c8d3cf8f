/*
 * Pushes named templates and pipelines to the metric server. Callers register entries with
 * addTemplate and addPipeline, then call() opens one client and sends every template, then every
 * pipeline. Each entry's JSON body comes from a local file named after the last segment of its
 * resource path, when that file exists and parses as a JSON object. Otherwise it comes from the
 * bundled classpath resource.
 */
package unnamed;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.wc.reporter.metric.client.ReportClient;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.utilProductPaths;

/**
 * Callable that adds or updates templates and pipelines on the metric server.  Uses a local file if present, otherwise the bundled resource.
 */
public class TemplateUpdateTask implements Callable<Void> {
    private static final String loggerName = "AddOrUpdateTemplateCallableImpl";
    
    private static final class TemplateInfo {
        private final String name;
        private final String resource;
        
        public TemplateInfo(String name, String resource) {
            this.name = name;
            this.resource = resource;
        }
        
        /**
         * Uses only the last path segment of the resource, so "templates/x.json" is looked up as
         * x.json in the directory returned by createMyFilesPath("db").
         */
        private Optional<Path> findLocalFile() {
            String[] splits = resource.split("/");
            final Path local = Paths.get(utilProductPaths.createMyFilesPath("db"), splits[splits.length - 1]);

            if (Files.exists(local)) {
                return Optional.of(local);
            }
            else {
                return Optional.empty();
            }
        }
        
        @Override
        public String toString() {
            return "TemplateInfo{" + "name=" + name + ", resource=" + resource + '}';
        }
    }
    
    private boolean loaded = false;
    private final List<TemplateInfo> templates = new ArrayList<>();
    private final List<TemplateInfo> pipelines = new ArrayList<>();
    
    public final TemplateUpdateTask addTemplate(String name, String resource) {
        templates.add(new TemplateInfo(name, resource));
        return this;
    }
    
    public final TemplateUpdateTask addPipeline(String name, String resource) {
        pipelines.add(new TemplateInfo(name, resource));
        return this;
    }

    @Override
    public Void call() throws Exception {
        final String method = "call";

        final Optional<MetricServerConfiguration> server = ServiceLocator.createMetricReporter("");
        if (!server.isPresent()) {
            // not configured to publish to metric server.
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(loggerName, method, String.format("No metric server configuration to check template for."));
            }
            // Unlike the deleters, a missing configuration here throws rather than returning a
            // message.
            throw new Exception("No metric server configuration");
        }
        server.get().setIndex("");

        // try-with-resources closes the client after all entries are sent, including when one of
        // them throws.
        try (ReportClient client = ReportClient.builder()
            .addMasterMetric(server.get().getServer(), server.get().getPort(), "http")
            .setTimeout(600000)
            .build()) {

            // IO and JSON errors are logged per entry, so one bad entry does not stop the rest.
            // Other exceptions propagate and skip the remaining entries.
            templates.stream().forEach(ti -> insertTemplateOrPipeline(false, client, ti));
            pipelines.stream().forEach(pi -> insertTemplateOrPipeline(true, client, pi));
        }        
        return null;
    }
    
    private void insertTemplateOrPipeline(final boolean pipeline, ReportClient client, TemplateInfo templateInfo) {
        final String method = "insertTemplateOrPipeline";
        final String type = pipeline ? "pipeline" : "template";
        final Optional<Path> local = templateInfo.findLocalFile();
        if (local.isPresent()) {
            try {
                final String contents = new String(Files.readAllBytes(local.get()), StandardCharsets.UTF_8);
                // Parsed only to check that the text is a JSON object; the raw string is what gets
                // sent. A JSONException here falls back to the bundled resource.
                new JSONObject(contents);
                if (AppLogger.get().isErrorEnabled()) {
                    AppLogger.get().error(loggerName, method, String.format("Using local %s %s for %s", type, local.get(), templateInfo.name));
                }
                if ( pipeline ) {
                    client.performPipelineUpdate(templateInfo.name, contents);
                }
                else {
                    client.performTemplateUpdate(templateInfo.name, contents);
                }
                // Returning skips the bundled resource once a local body has been sent.
                return;
            }
            catch ( JSONException | IOException  ex ) {
                if (AppLogger.get().isErrorEnabled()) {
                    AppLogger.get().error(loggerName, method, String.format("ERROR: Unable to load local %s %s. %s", type, local.get(), ex));
                }
                // Fallback on built-in template
            }
        }
        
        // This lookup is outside the try. Guava's getResource throws IllegalArgumentException when
        // the resource is not on the classpath, and that exception escapes this method and call().
        final URL resource = Resources.getResource(templateInfo.resource);
        try {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(loggerName, method, String.format("Using default %s %s", type, resource));
            }
            final String text = Resources.toString(resource, Charsets.UTF_8);
            // The same validation as for local files; invalid bundled JSON is logged and the entry
            // is skipped.
            new JSONObject(text);
            if ( pipeline ) {
                client.performPipelineUpdate(templateInfo.name, text);
            }
            else {
                client.performTemplateUpdate(templateInfo.name, text);
            }
        }
        catch (IOException | JSONException ex ) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(loggerName, method, String.format("ERROR: Unable to insert %s (%s) on es server. %s", type, templateInfo, ex));
            }
        }
    }
}
