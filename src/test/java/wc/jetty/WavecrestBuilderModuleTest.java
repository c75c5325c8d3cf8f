package wc.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.InjectorFactory;

class WavecrestBuilderModuleTest {

    @AfterEach
    void clearBuilderProperty() {
        System.clearProperty("wc.jetty.builder");
    }

    @Test
    void consoleStartsThroughTheBuilderModuleAndServesTheInterface(@TempDir Path install) throws Exception {
        Path ui = Files.createDirectories(install.resolve("wc/jetty/interface"));
        Files.writeString(ui.resolve("index.html"), "console");
        Path etc = Files.createDirectories(install.resolve("wc/jetty/etc"));
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("org/eclipse/jetty/webapp/webdefault.xml")) {
            Files.copy(in, etc.resolve("webdefault.xml"));
        }
        WavecrestConfiguration cfg = new WavecrestConfiguration();
        cfg.installPathSet(install.toString());
        cfg.tmpPathSet(Files.createDirectories(install.resolve("wc/jetty/tmp")).toString());
        cfg.keystoreFilenameSet(install.resolve("none.p12").toString());
        cfg.keystorePasswordSet("");
        cfg.addPortConfiguration(WavecrestConfiguration.SERVICE_TYPE.HTTP, 0);
        cfg.bindAddressSet(Optional.of("127.0.0.1"));

        Server server = InjectorFactory.createInjector(new WavecrestBuilderModule())
                .getInstance(WavecrestInitialization.class)
                .getServerObject(cfg);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index.html").openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            assertEquals(200, c.getResponseCode());
            assertEquals("console", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }

    @Test
    void namedBuilderIsUsedAndAnUnknownOrForeignNameFallsBackToTheDefault() {
        System.setProperty("wc.jetty.builder", TestBuilder.class.getName());
        assertInstanceOf(TestBuilder.class, InjectorFactory.createInjector(new WavecrestBuilderModule())
                .getInstance(WavecrestInitialization.class).builder);

        System.setProperty("wc.jetty.builder", "no.such.Builder");
        assertInstanceOf(DefaultJettyBuilder.class, InjectorFactory.createInjector(new WavecrestBuilderModule())
                .getInstance(WavecrestInitialization.class).builder);

        System.setProperty("wc.jetty.builder", String.class.getName());
        assertTrue(InjectorFactory.createInjector(new WavecrestBuilderModule())
                .getInstance(IWavecrestJettyBuilder.class) instanceof DefaultJettyBuilder);
    }

    public static class TestBuilder implements IWavecrestJettyBuilder {
        @Override
        public Server getServerObject(WavecrestConfiguration wavecrestConfiguration) {
            return new Server();
        }
    }
}
