package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.cf.server.cfsCfgMaster;
import wc.utils.utilProductPaths;

class CfsConfigTest {

    @Test
    void settingsFileAndDatabaseConfigurationAreReadAtStartAndChangesAreStored(@TempDir Path install) throws Exception {
        utilProductPaths.reset(install.toString(), "cf");
        Path db = Files.createDirectories(install.resolve("wc/cf/db"));
        Files.writeString(db.resolve("cfs.cfg"), "emailServer=mail.example.test\nemailServerPort=2525\nloggerEnabled=true\n");
        DbConfig derby = new DbConfig();
        derby.setAlias("cfsConfigTest");
        derby.setType("derby");
        derby.setSchema("reports");
        derby.setDatabaseLocation(install.resolve("derby").toString().replace('\\', '/'));
        DbManager.getInstance().addConfig(derby);

        CfsConfig config = new CfsConfig(install.toString(), "cfs.cfg");
        assertTrue(config.loadDatabaseConfiguration());
        assertTrue(config.checkSetting(1));
        assertEquals("mail.example.test", config.emailServerGet());
        assertEquals(2525, config.getEmailPort());
        assertTrue(config.isReady());

        config.emailServerSet("smtp.example.test");
        config.setLoggerPort(7980);
        assertTrue(config.putConfiguration(3));

        CfsConfig reread = new CfsConfig(install.toString(), "cfs.cfg");
        assertTrue(reread.readSettings());
        assertEquals("smtp.example.test", reread.emailServerGet());
        assertEquals(7980, reread.getLoggerDaemonPort());
        assertEquals(2525, reread.getEmailPort());
    }

    @Test
    void withoutASettingsFileTheDefaultsHoldAndTheStartIsNotConfigured(@TempDir Path install) {
        utilProductPaths.reset(install.toString(), "cf");
        CfsConfig config = new CfsConfig(install.toString(), "cfs.cfg");
        assertTrue(config.readSettings());
        assertFalse(config.isConfigured());
        assertEquals(-1, config.getLastErrorCode());
        assertEquals(25, config.getEmailPort());
    }

    @Test
    void theMailPasswordIsStoredEncryptedAndReadBackInClear(@TempDir Path install) {
        utilProductPaths.reset(install.toString(), "cf");
        CfsConfig config = new CfsConfig(install.toString(), "cfs.cfg");
        config.emailPasswordSet(NtlmUtils.toHexString(CipherKey.getInstance().encrypt("s3cret".getBytes())));
        assertTrue(config.putConfiguration(3));
        assertFalse(config.value("emailPassword", "").contains("s3cret"));
        assertEquals("s3cret", config.getEmailPassword());
    }

    /** The proxy's logging options as the console stores them, read back at the next start. */
    @Test
    void theLoggingOptionsAreReadBackUnderTheKeysTheyAreStoredUnder(@TempDir Path install) throws Exception {
        utilProductPaths.reset(install.toString(), "cyblock");
        Files.createDirectories(install.resolve("wc/cyblock/db"));
        cfsCfgMaster running = CfsData.cfsConfig;
        try {
            CfsData.cfsConfig = new CfsConfig(install.toString(), "cbs.cfg");
            LoggerConfig local = new LoggerConfig();
            local.setType("local");
            local.setEnabled(true);
            local.setLogFile(install.resolve("proxylogs").toString());
            new LoggerConfigurator().applySettings(local);
            assertTrue(CfsData.cfsConfig.save());
            CfsConfig started = new CfsConfig(install.toString(), "cbs.cfg");
            assertTrue(started.readSettings());
            // the access log goes to the folder; a proxy logging locally receives nothing
            assertEquals(install.resolve("proxylogs").toString(), started.getResolvedLogDirectory());
            assertFalse(started.isRemoteReceiverEnabled());
            assertFalse(started.isMultiRunMode());

            LoggerConfig remote = new LoggerConfig();
            remote.setType("remote");
            remote.setEnabled(true);
            remote.setFilter("127.0.0.1");
            new LoggerConfigurator().applySettings(remote);
            assertTrue(CfsData.cfsConfig.save());
            started = new CfsConfig(install.toString(), "cbs.cfg");
            assertTrue(started.readSettings());
            assertTrue(started.isMultiRunMode());
            assertEquals("127.0.0.1", started.getLoggerHost());
            assertEquals(ServerDiscovery.getLocalFromRemote("127.0.0.1"), started.getRemoteHost());
            assertEquals("127.0.0.1", started.getLoggerHost());
            assertFalse(started.isRemoteReceiverEnabled());
            // without a local folder the log folder is the product's, not the working folder
            assertEquals(new File(utilProductPaths.getLogDirectory()).getAbsolutePath(), started.getResolvedLogDirectory());
        } finally {
            CfsData.cfsConfig = running;
        }
    }
}
