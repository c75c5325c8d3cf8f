/*
 * Pushes account data to a visualizer web service over HTTP. Subclasses supply the JSON payload,
 * the path and the HTTP method, and performJob builds a single request from them and sends it.
 * getUri picks the target. An absolute http or https value is called with the JVM's default TLS
 * context. Anything else goes to the local web server on the loopback address, using the
 * configured scheme and web port and the trustManagers array. VisualizerUser turns a
 * browserUserAccountData into the user record such payloads carry. The job always ends by
 * reporting success, so outcomes are recorded only through AppLogger and ErrorReporter.
 */
package wc.browser.accounts;

import unnamed.CfsData;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.webapp.WebAppContext;

import unnamed.MailSender;
import unnamed.GaiDirectory;
import unnamed.AbstractJob;
import unnamed.AppLogger;
import unnamed.ErrorReporter;
import unnamed.CipherKey;

import wc.cf.server.cfs;
import wc.cf.server.cfsCfgMaster;

/**
 * Concrete subclasses implement getPayload, getPath and getMethod. performJob calls getPayload
 * again when it builds error messages, and calls getMethod more than once, so these should return
 * the same values for the whole run.
 */
public abstract class JobQueueDataVisualizerLogonsJob extends AbstractJob {
    private final String className = "JobQueueDataVisualizerLogonsJob";
    /** The jobs that follow a logon change are queued by the system, not by hand. */
    protected static final Boolean JOBQUEUE_CATEGORY = Boolean.FALSE;

    /**
     * Plain bean. The no-argument constructor leaves every string null and both lists empty, while
     * the account constructor derives every field from one browserUserAccountData.
     */
    public static class VisualizerUser {
        private String email;
        private String name;
        private String password;
        private String repeatPassword;
        private List<String> baseIndices = new ArrayList<>();
        private List<String> groupRestrictions = new ArrayList<>();
        public VisualizerUser() {
        }
        public VisualizerUser(browserUserAccountData bad) throws IllegalArgumentException {
            email = bad.emailAddressGet();
            name = bad.usernameGet();
            // For accounts whose type is "NO AD", in any letter case, the stored bytes are
            // decrypted with the shared CipherKey and read as ISO-8859-1, one byte per character.
            // Every other authentication type gets the URL from getAuthUrl in place of a password.
            if ("NO AD".equalsIgnoreCase(bad.authenticationTypeGet())) {
                password = new String(CipherKey.getInstance().decrypt(bad.passwordGet()), StandardCharsets.ISO_8859_1);
            } else {
                password = getAuthUrl();
            }
            // repeatPassword always mirrors password here, whichever branch set it.
            repeatPassword = password;

            // Worked example with the default property: the base is "wc-", giving wc-, wctraffic-,
            // wco365-, wcmd-, wcvpn-, wcvpnconn-, wcpaloalto- and wcfortigate-. replaceFirst
            // rewrites only the first "wc", so any later occurrence in the base is kept.
            String baseIndex = getBaseIndex(); // always use reporter base index
            baseIndices.addAll(List.of(baseIndex, baseIndex.replaceFirst("wc", "wctraffic"), baseIndex.replaceFirst("wc", "wco365"),
                    baseIndex.replaceFirst("wc", "wcmd"), baseIndex.replaceFirst("wc", "wcvpn"), baseIndex.replaceFirst("wc", "wcvpnconn"),
                    baseIndex.replaceFirst("wc", "wcpaloalto"), baseIndex.replaceFirst("wc", "wcfortigate")
            ));

            // Only admins get the two dot-prefixed indices on top of the eight derived ones.
            if (bad.isAdmin()) {
                baseIndices.add(".wc_metricnodeusage");
                baseIndices.add(".wc_eventlog");
            }

            // Operators are limited to the directory paths of their allowed group uids, and uids
            // for which GaiDirectory.getPathFromUid returns null are dropped. Admins and every
            // other account type keep an empty restriction list.
            if (bad.isOperator()) {
                groupRestrictions.addAll(bad.allowedGaiGet().groupUidsGet().stream().map(uid -> GaiDirectory.getPathFromUid(uid)).filter(path -> null != path).collect(Collectors.toList()));
            }
        }

        private String getBaseIndex() {
            String value = System.getProperty("wc.reporter.metric.index", "wc-%s*/");
            int lastDashIndex = value.lastIndexOf('-');
            if (lastDashIndex > 0 && lastDashIndex < value.length()) {
                return value.substring(0, lastDashIndex + 1);
            }
            return value;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getRepeatPassword() {
            return repeatPassword;
        }

        public void setRepeatPassword(String repeatPassword) {
            this.repeatPassword = repeatPassword;
        }

        public List<String> getBaseIndices() {
            return baseIndices;
        }

        public void setBaseIndices(List<String> baseIndices) {
            this.baseIndices = baseIndices;
        }

        public List<String> getGroupRestrictions() {
            return groupRestrictions;
        }

        public void setGroupRestrictions(List<String> groupRestrictions) {
            this.groupRestrictions = groupRestrictions;
        }

        /**
         * Rejects the user whose email equals MailSender.mailAddress, ignoring case, and any user
         * with a null password. A null email passes the first test because equalsIgnoreCase(null)
         * returns false.
         */
        public boolean isValid() {
            return !MailSender.mailAddress.equalsIgnoreCase(email) && null != password;
        }

        @Override
        public String toString() {
            return "VisualizerUser{" +
                    "email=" + email +
                    ", name=" + name +
                    ", password=" + password +
                    ", repeatPassword=" + repeatPassword +
                    ", baseIndices=" + baseIndices +
                    ", groupRestrictions=" + groupRestrictions +
                    '}';
        }
    }

    /**
     * A null or empty payload makes performJob skip sending for every method except GET.
     */
    public abstract String getPayload();
    /**
     * Appended to the base address with no separator, right after the base URI or after
     * "/visualizer" on the loopback address.
     */
    public abstract String getPath();
    public enum HttpMethod {
        POST,
        PUT,
        DELETE,
        GET,
    }

    /**
     * performJob treats a null return as POST.
     */
    public abstract HttpMethod getMethod();

    public JobQueueDataVisualizerLogonsJob() {
        super("Visualizer Sync", 1);
    }

    /**
     * Installed only in the TLS context that performJob builds for the loopback address. Every
     * check method returns without throwing and getAcceptedIssuers returns null, so no presented
     * chain is rejected.
     */
    public static TrustManager[] trustManagers = new TrustManager[] {
            new X509ExtendedTrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(
                        java.security.cert.X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkServerTrusted(
                        java.security.cert.X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s, Socket socket) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s, Socket socket) {
                }

                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) {

                }
            }
    };

    @Override
    public boolean performJob() {
        final String methodName = "performJob";
        String payload = getPayload();
        // A null method counts as non-GET here. That guarantees every branch below that attaches a
        // body receives a non-null, non-empty payload.
        if ((payload == null || payload.isEmpty()) && HttpMethod.GET != getMethod()) {
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(className, methodName, String.format("Unable to %s because no data to send.", getDescriptionWithDependencies()));
            }
            ErrorReporter.getInstance().reportInfo("Visualizer", ErrorReporter.EventType.GENERAL, String.format("Unable to %s because no data to send.", getDescriptionWithDependencies()));
            return true;
        }
        String uri = getUri();
        final String requestAddress;
        if (uri != null && uri.startsWith("http")) {
            requestAddress = String.format("%s%s", uri, getPath());
        } else {
            // use localhost instead
            requestAddress = String.format("%s://127.0.0.1:%d/visualizer%s", CfsData.cfsConfig.isSslEnabled() ? "https" : "http",
                    CfsData.cfsConfig.getWebPort(), getPath());
        }

        try {
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(className, methodName, String.format("Sending %s to %s", payload, requestAddress));
            }
            HttpRequest.Builder httpRequestBuilder = HttpRequest.newBuilder()
                    .uri(new URI(requestAddress))
                    .header("Content-Type", "application/json");

            // With no method given, the payload is sent as a POST.
            if (null == getMethod()) {
                httpRequestBuilder.POST(HttpRequest.BodyPublishers.ofString(payload));
            } else {
                switch (getMethod()) {
                    case PUT -> {
                        httpRequestBuilder.PUT(HttpRequest.BodyPublishers.ofString(payload));
                    }
                    case GET -> {
                        httpRequestBuilder.GET();
                    }
                    case POST, DELETE -> {
                        httpRequestBuilder.POST(HttpRequest.BodyPublishers.ofString(payload));
                    }
                }
            }

            HttpRequest httpRequest = httpRequestBuilder
                    .build();

            // Follows the same test as the address above, so the loopback server is reached with
            // trustManagers and an external host with the JVM default context.
            SSLContext sc;
            if (uri != null && uri.startsWith("http")) {
                sc = SSLContext.getDefault();
            } else {
                // local web server on the loopback address
                sc = SSLContext.getInstance("TLS");
                sc.init(null, trustManagers, new java.security.SecureRandom());
            }
            // Redirects are never followed, so a 3xx reply falls into the error branch below. The
            // 30-second limit applies to establishing the connection.
            HttpClient httpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).
                    sslContext(sc)
                    .connectTimeout(Duration.ofSeconds(30))
                    .build();

            HttpResponse httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Only status 200 counts as success. Any other code, including other 2xx codes, is
            // reported as an error with the code appended.
            if (httpResponse.statusCode() == 200) {
                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(className, methodName, String.format("SUCCESS: %s at address %s with %s.", getDescriptionWithDependencies(), requestAddress, httpResponse.body()));
                }
                ErrorReporter.getInstance().reportInfo("Visualizer", ErrorReporter.EventType.GENERAL, String.format("SUCCESS: %s at address %s with %s.", getDescriptionWithDependencies(), requestAddress, httpResponse.body()));
            } else {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(className, methodName, String.format("ERROR: Unable to complete %s at address %s with %s. %d", getDescriptionWithDependencies(), requestAddress, getPayload(), httpResponse.statusCode()));
                }
                ErrorReporter.getInstance().reportError("Visualizer", ErrorReporter.EventType.GENERAL, String.format("ERROR: Unable to complete %s at address %s with %s. %d", getDescriptionWithDependencies(), requestAddress, getPayload(), httpResponse.statusCode()));
            }
        } catch (Throwable th) {
            // Any failure from URI parsing, TLS setup or the send itself lands here and is only
            // logged and reported.
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(className, methodName, String.format("ERROR: Unable to %s at address %s with %s. %s", getDescriptionWithDependencies(), requestAddress, getPayload(), th));
            }
            ErrorReporter.getInstance().reportError("Visualizer", ErrorReporter.EventType.GENERAL, String.format("ERROR: Unable to %s at address %s with %s. %s", getDescriptionWithDependencies(), requestAddress, getPayload(), th));
        }
        // Reached after every send attempt, successful or not, so the queue always sees this job
        // as completed.
        setResultStatus(true);
        setResultDescription("Successfully: " + getDescriptionWithDependencies());
        return true;
    }

    /**
     * && binds tighter than ||, so hosted products always use the external default, while cloud
     * products use it only when the metric index property starts with "wc-cc-". Otherwise a set
     * wc.visualizer.uri wins. Failing that, the result is "/visualizer" when a visualizer web app
     * is deployed, else null, which callers treat as local.
     */
    public static String getUri() {
        if (cfsCfgMaster.productInfo.isHosted() || cfsCfgMaster.productInfo.isCloud() && System.getProperty("wc.reporter.metric.index", "").startsWith("wc-cc-")) {
            return System.getProperty("wc.visualizer.uri", "https://visualizer.example");
        }
        return System.getProperty("wc.visualizer.uri", isVisualizerDeployed() ? "/visualizer" : null);
    }

    /**
     * Matches the decision in performJob. An absolute visualizer URI pairs with the configured
     * public URL; anything else pairs with the loopback address on the configured scheme and web
     * port. Both end in /vizauth.php.
     */
    public static String getAuthUrl() {
        String uri = getUri();
        if (uri != null && uri.startsWith("http")) {
            return CfsData.cfsConfig.getPublicUrl() + "/vizauth.php";
        }
        return String.format("%s://127.0.0.1:%d/vizauth.php", CfsData.cfsConfig.isSslEnabled() ? "https" : "http",
                CfsData.cfsConfig.getWebPort());
    }

    /**
     * True unless wc.visualizer.disabled parses as true, which Boolean.parseBoolean matches in any
     * letter case; a missing or other value leaves it enabled.
     */
    public static boolean isVisualizerEnabled() {
        return !Boolean.parseBoolean(System.getProperty("wc.visualizer.disabled", "false"));
    }

    /**
     * Matches any deployed WebAppContext whose context path contains "visualizer" anywhere, so
     * "/visualizer" and "/old-visualizer" both count. Returns false when the Jetty server has no
     * DeploymentManager bean.
     */
    public static boolean isVisualizerDeployed() {
        DeploymentManager deploymentManager = cfs.jettyServer.getBean(DeploymentManager.class);
        return deploymentManager != null && Arrays.asList(deploymentManager.getContexts().getHandlers()).stream()
                .filter(handler -> handler instanceof WebAppContext)
                .map(handler -> (WebAppContext) handler)
                .anyMatch(webAppContext ->  webAppContext.getContextPath().contains("visualizer"));
    }
}
