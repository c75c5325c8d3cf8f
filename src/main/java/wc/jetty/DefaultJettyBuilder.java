/*
 * Assembles an embedded Jetty Server from a WavecrestConfiguration. getServerObject first builds
 * the handler tree: an optional HTTPS redirect, the root interface webapp, an optional hot-deploy
 * directory and request logging. It then creates one connector per configured port, either plain
 * or TLS. Each port gets fresh HttpConfiguration objects, while all TLS ports share one
 * SslContextFactory. The private helpers only build and return Jetty objects and keep no state
 * between calls, and the server is returned without being started.
 */
package wc.jetty;

import java.io.File;
import java.util.Optional;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.deploy.providers.WebAppProvider;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

import unnamed.ErrorReporter;

import wc.utils.utilProductPaths;

public class DefaultJettyBuilder implements IWavecrestJettyBuilder {
    /**
     * System property that adds the NCSA file request log when set to "true" in any letter case;
     * if it is unset or has any other value, that log is left off.
     */
    private static final String REQUEST_LOG_PROPERTY = "wc.jetty.requestLog";

    @Override
    public Server getServerObject(final WavecrestConfiguration wavecrestConfiguration) {

        final Server server = new Server();

        // Registers the class list on this server and inserts annotation scanning ahead of
        // JettyWebXmlConfiguration, so servlet annotations are processed before jetty-web.xml
        // settings are applied to each webapp.
        Configuration.ClassList classlist = Configuration.ClassList
                .setServerDefault(server);
        // Enable annotation scanning 
        classlist.addBefore(
                JettyWebXmlConfiguration.class.getName(),
                new String[] { AnnotationConfiguration.class.getName() });

        final ContextHandlerCollection contextHandlers = new ContextHandlerCollection();
        final DefaultHandler defaultHandler = new DefaultHandler();
        final RequestLogHandler requestLogHandler = new RequestLogHandler();
        // The outer HandlerCollection calls every child for each request, even after one has
        // handled it, which lets the request log handler run after a context has answered.
        // DefaultHandler only answers, for example with a 404, when nothing before it handled the
        // request.
        final HandlerCollection handlers = new HandlerCollection();

        // The redirect handler goes first in a list that stops at the first handler that handles
        // the request, so plain-HTTP requests are redirected before any context sees them. It
        // takes its target from the secure scheme and port set on the HTTP connector's
        // configuration in the loop below.
        if (wavecrestConfiguration.isForceHttpsRedirect()) {
            SecuredRedirectHandler redirect = new SecuredRedirectHandler();
            final HandlerList securedHandlers = new HandlerList();
            securedHandlers.setHandlers(new Handler[] { redirect, contextHandlers, defaultHandler });
            handlers.setHandlers(new Handler[] { securedHandlers, requestLogHandler });
        } else {
            handlers.setHandlers(new Handler[] { contextHandlers, defaultHandler, requestLogHandler });
        }

        if (System.getProperty(REQUEST_LOG_PROPERTY) != null
                && System.getProperty(REQUEST_LOG_PROPERTY).equalsIgnoreCase("true")) {
            // Added after the fixed handlers, so this file log runs last in the collection.
            handlers.addHandler(buildRequestLogHandler(wavecrestConfiguration.installPathGet(),
                    wavecrestConfiguration.productShortGet()));
        }

        /* Add webapps to contexts */
        contextHandlers.setHandlers(new Handler[] { getWebAppContext(wavecrestConfiguration.installPathGet()) });

        // The deployment manager adds its webapps to the same context collection that holds the
        // root interface webapp. An empty webapps path, which is the configuration default, skips
        // hot deployment entirely.
        if (!wavecrestConfiguration.webappsPathGet().isEmpty()) {
            ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.INFO, "Starting deployment manager monitoring in "
                    + wavecrestConfiguration.webappsPathGet());
            // Published as a JVM-wide system property before any webapp is deployed from the
            // monitored directory.
            System.setProperty("wc.installpath", utilProductPaths.getRootDirectory());
            final DeploymentManager handler = new DeploymentManager();
            handler.setContexts(contextHandlers);
            // Container-classpath jars whose path matches are scanned for each deployed webapp. A
            // path ending in /javax.servlet-api.jar matches, while /lib/foo.jar does not, because
            // the part after the last slash must contain javax and end in .jar.
            handler.setContextAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                    ".*javax[^/]*\\.jar$");

            WebAppProvider webappProvider = new WebAppProvider();
            webappProvider.setMonitoredDirName(wavecrestConfiguration.webappsPathGet());
            // Rescans the monitored directory every 10 seconds, deploying, redeploying or removing
            // webapps as files change there.
            webappProvider.setScanInterval(10);
            webappProvider.setExtractWars(true);
            // WAR files are unpacked under the configured tmp path rather than served from the
            // archive.
            webappProvider.setTempDir(new File(wavecrestConfiguration.tmpPathGet()));
            // Unlike the root interface context, deployed webapps load their own classes before
            // the container's.
            webappProvider.setParentLoaderPriority(false);
            webappProvider
                    .setDefaultsDescriptor(wavecrestConfiguration.installPathGet().concat("/wc/jetty/etc/webdefault.xml"));

            handler.addAppProvider(webappProvider);

            // Registered as a server bean so the manager starts and stops with the server.
            server.addBean(handler);
        }

        server.setHandler(handlers);

        // Built once and shared by every HTTPS connector; it is built even when no HTTPS port is
        // configured.
        final SslContextFactory sslContextFactory = getSslContextFactory(wavecrestConfiguration);

        // Creates one connector per configured entry, in list order; an empty port list yields a
        // server with no connectors.
        for (WavecrestConfiguration.WavecrestPortConfiguration portConfiguration : wavecrestConfiguration.portsGet()) {

            final HttpConfiguration httpConfiguration = buildHttpConfiguration();
            // Copied from the plain configuration before the HTTP case sets the secure scheme and
            // port, so those settings never reach the HTTPS copy. Fresh objects per port keep one
            // port's changes from leaking into another.
            final HttpConfiguration httpsConfiguration = getHttpsConfiguration(httpConfiguration);

            // create client connector
            switch (portConfiguration.serviceGet()) {
                case HTTP:
                    if (wavecrestConfiguration.isForceHttpsRedirect()) {
                        httpConfiguration.setSecureScheme("https");
                        // The redirect target port is the forceHttpsRedirect value itself. With
                        // 8443 configured, a plain request is sent to https on port 8443; a value
                        // of 0 or less disables the redirect.
                        httpConfiguration.setSecurePort(wavecrestConfiguration.forceHttpRedirectGet());
                    }
                    server.addConnector(getHttpServerConnector(server, httpConfiguration, portConfiguration.portGet(),
                            wavecrestConfiguration.bindAddressGet()));
                    break;
                case HTTPS:
                    server.addConnector(getHttpsServerConnector(server, sslContextFactory, httpsConfiguration,
                            portConfiguration.portGet(), wavecrestConfiguration.bindAddressGet()));
                    break;
                default:
                    break;
            }
        }

        // Registers a JVM shutdown hook that stops the server when the process exits.
        server.setStopAtShutdown(true);

        return server;
    }

    /**
     * The HTTP Configuration. This object holds the information, that are
     * necessary for serialization of an response to an request.
     * 
     * @return a http configuration object.
     */
    private HttpConfiguration buildHttpConfiguration() {

        // Returns a new object on each call because getServerObject changes the HTTP one for each
        // port.
        final HttpConfiguration httpConfiguration = new HttpConfiguration();
        // Sets a 32 KiB response buffer and 8 KiB limits on request and response headers. The
        // Server header carries the Jetty version, and no Date header is added.
        httpConfiguration.setOutputBufferSize(32768);
        httpConfiguration.setRequestHeaderSize(8192);
        httpConfiguration.setResponseHeaderSize(8192);
        httpConfiguration.setSendServerVersion(true);
        httpConfiguration.setSendDateHeader(false);
        httpConfiguration.setHeaderCacheSize(512);

        return httpConfiguration;
    }

    /**
     * Instantiate and configure an application context, that manages a servlet
     * context.
     * 
     * @return the web application context for the interface
     */
    private WebAppContext getWebAppContext(String installPath) {
        // Serves the install directory's wc/jetty/interface folder at the root path; for example,
        // install path /inst gives /inst/wc/jetty/interface.
        final WebAppContext webAppContext = new WebAppContext();
        webAppContext.setContextPath("/");
        webAppContext.setWar(installPath.concat("/wc/jetty/interface"));

        // Expose jetty http classes to the webapp
        webAppContext.getServerClasspathPattern().add("-org.eclipse.jetty.http.");
        // Container classes win over the webapp's own copies, and the folder is served in place,
        // neither extracted nor copied.
        webAppContext.setParentLoaderPriority(true);
        webAppContext.setExtractWAR(false);
        webAppContext.setCopyWebDir(false);
        webAppContext.setDefaultsDescriptor(installPath.concat("/wc/jetty/etc/webdefault.xml"));

        return webAppContext;
    }

    /**
     * Build the plain http connector to a client.
     * 
     * @param httpConfiguration
     *            the configuration object for http.
     * @param port
     *            the port, which should be used to listen for the connection.
     * @param optionalBindHost if present, bind jetty server to this host name
     * 
     * @return the connector to the client.
     */
    private ServerConnector getHttpServerConnector(final Server server, final HttpConfiguration httpConfiguration,
            final int port, Optional<String> optionalBindHost) {

        // create http connection factory
        final HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfiguration);
        // create client connector

        final ServerConnector connector = new ServerConnector(server, new ConnectionFactory[] { httpConnectionFactory });

        // Without a bind host the connector listens on all interfaces.
        if (optionalBindHost.isPresent()) {
            ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.INFO, String.format("Bind jetty port %d to %s", port, optionalBindHost.get()));
            connector.setHost(optionalBindHost.get());
        }
        connector.setPort(port);
        // Uses a 30 s idle timeout. A linger time of -1 leaves SO_LINGER off, and an accept queue
        // of 0 leaves the backlog to the platform default.
        connector.setIdleTimeout(30000L);
        connector.setSoLingerTime(-1);
        connector.setAcceptorPriorityDelta(0);
        connector.setAcceptQueueSize(0);

        return connector;
    }

    private SslContextFactory getSslContextFactory(final WavecrestConfiguration wavecrestConfiguration) {

        final SslContextFactory factory = new SslContextFactory.Server();

        /*
         * Set Key manager/keystore config from the configuration
         */
        factory.setProtocol("TLSv1.2");
        factory.setKeyStorePath(wavecrestConfiguration.keystoreFilenameGet());
        // The keystore password also serves as the key manager password, so the keys in the store
        // must open with it.
        factory.setKeyStorePassword(wavecrestConfiguration.keystorePasswordGet());
        factory.setKeyManagerPassword(wavecrestConfiguration.keystorePasswordGet());

        // Store type is applied only together with a provider. With an empty provider, both the
        // configured type and the provider stay at Jetty's defaults.
        if (!wavecrestConfiguration.keystoreProviderGet().isEmpty()) {
            factory.setKeyStoreProvider(wavecrestConfiguration.keystoreProviderGet());
            factory.setKeyStoreType(wavecrestConfiguration.keystoreTypeGet());
        }

        /*
         * Set Trust manager/truststore config from the configuration
         */
        factory.setTrustStorePath(wavecrestConfiguration.truststoreFilenameGet());
        factory.setTrustStorePassword(wavecrestConfiguration.truststorePasswordGet());

        // Follows the same rule as the keystore: the truststore type is applied only when a
        // provider is named.
        if (!wavecrestConfiguration.truststoreProviderGet().isEmpty()) {
            factory.setTrustStoreProvider(wavecrestConfiguration.truststoreProviderGet());
            factory.setTrustStoreType(wavecrestConfiguration.truststoreTypeGet());
        }

        /*
         * Exclude weak legacy cipher suites
         */
        final String[] excludedCipherSuites = { "SSL_RSA_WITH_DES_CBC_SHA",
                                                "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                                                "SSL_DHE_DSS_WITH_DES_CBC_SHA",
                                                "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
                                                "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                                                "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
                                                "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA" };

        // This call adds to Jetty's default exclusion list rather than replacing it.
        factory.addExcludeCipherSuites(excludedCipherSuites);

        final String[] excludedProtocols = { "SSLv3" };
        // Like the cipher list, this adds SSLv3 to Jetty's existing protocol exclusions.
        factory.addExcludeProtocols(excludedProtocols);

        return factory;
    }

    /**
     * Add HTTPS specific configurations
     * 
     * @param config
     * @return
     */
    private HttpConfiguration getHttpsConfiguration(final HttpConfiguration config) {
        // The copy constructor carries over buffer and header settings. SecureRequestCustomizer
        // marks requests on this connector as secure and attaches TLS session details to them.
        final HttpConfiguration sslConfig = new HttpConfiguration(config);
        sslConfig.addCustomizer(new SecureRequestCustomizer());

        return sslConfig;
    }

    private ServerConnector getHttpsServerConnector(final Server server, final SslContextFactory sslContextFactory,
            final HttpConfiguration httpsConfig, final int port, Optional<String> optionalBindHost) {

        final HttpConnectionFactory httpsFactory = new HttpConnectionFactory(httpsConfig);
        // TLS is decrypted first, then the named next protocol, HTTP/1.1, is handed to the
        // HttpConnectionFactory that follows it in the connector's list.
        final SslConnectionFactory sslFactory =
                                              new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString());
        // create client connector
        final ServerConnector httpsConnector = new ServerConnector(server, new ConnectionFactory[] { sslFactory, httpsFactory });

        // Bind host, timeouts and queue settings match the plain connector.
        if (optionalBindHost.isPresent()) {
            ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.INFO, String.format("Bind jetty port %d to %s", port, optionalBindHost.get()));
            httpsConnector.setHost(optionalBindHost.get());
        }
        httpsConnector.setPort(port);
        httpsConnector.setIdleTimeout(30000L);
        httpsConnector.setSoLingerTime(-1);
        httpsConnector.setAcceptorPriorityDelta(0);
        httpsConnector.setAcceptQueueSize(0);

        return httpsConnector;
    }

    private RequestLogHandler buildRequestLogHandler(String installPath,
            String productShort) {
        final NCSARequestLog log = new NCSARequestLog();
        // NCSARequestLog swaps the yyyy_mm_dd token for the current date in yyyy_MM_dd form and
        // starts a new file each day. Install path /inst and product cf give a daily file named
        // after the date under /inst/wc/cf/log/.
        log.setFilename(String.format("%s/wc/%s/log/yyyy_mm_dd.request.log", installPath, productShort));
        log.setFilenameDateFormat("yyyy_MM_dd");
        log.setAppend(true);
        // The extended format adds referrer and user agent, while cookies are left out. Times are
        // written in GMT, and appending keeps earlier entries across restarts.
        log.setExtended(true);
        log.setLogCookies(false);
        log.setLogTimeZone("GMT");

        final RequestLogHandler requestLogHandler = new RequestLogHandler();
        requestLogHandler.setRequestLog(log);
        return requestLogHandler;
    }
}
