package wc.cf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.CfsData;
import unnamed.DatabaseConnectionConfig;
import unnamed.Forwarder;
import unnamed.LogConfigurationEngine;
import unnamed.LogfileImportData;
import unnamed.ProductInitializer;
import unnamed.XmlTagsMaster;
import wc.reporter.parser.DatabaseConfiguration;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfiles;
import wc.utils.xml.xmlLogfilesDb;
import wc.utils.xml.xmlLogfilesO365;

class cfsXmlManagerTest {

	/** A manager on an empty install in the folder. */
	private static cfsXmlManager emptyManager(Path dir) throws Exception {
		ProductInitializer.initialize();
		utilProductPaths.reset(dir.toString(), "cfs");
		CfsData.cfsConfig = new cfsCfgMaster() {
		};
		Files.createDirectories(Paths.get(utilProductPaths.getDbDirectory()));
		return new cfsXmlManager(null);
	}

	@Test
	void logfileConfigurationsAreAddedChangedListedAndDeletedInTheirXmlFile(@TempDir Path dir) throws Exception {
		cfsXmlManager manager = emptyManager(dir);
		xmlLogfiles squid = new xmlLogfiles();
		squid.typeOfProxySet("Squid");
		squid.pathSet(dir.resolve("logs").toString());
		squid.prefixSet("access");
		squid.aliasSet("Proxy logs");
		squid.syslogEnabledSet(true);
		squid.syslogPortSet(5514);
		squid.syslogPortTypeSet("TCP");
		manager.add(squid);
		String uid = squid.uidGet();
		assertTrue(Files.readString(Paths.get(utilProductPaths.createDbPath("logfilesManager.xml"))).contains("Proxy logs"));

		xmlLogfiles read = new cfsXmlManager(null).getXmlLogfiles(uid);
		assertEquals("Proxy logs", read.aliasGet());
		assertTrue(read.isSyslogEnabled());
		assertEquals(5514, read.syslogPortGet());
		assertEquals(Forwarder.Protocol.TCP, read.syslogPortTypeGet());

		cfsXmlManager second = new cfsXmlManager(null);
		second.getXmlLogfiles(uid).aliasSet("Squid proxy");
		second.write();
		cfsXmlManager third = new cfsXmlManager(null);
		assertEquals(List.of("Squid proxy"), third.getXmlLogfiles().stream().map(xmlLogfiles::aliasGet).toList());

		third.delete(uid);
		assertNull(new cfsXmlManager(null).getXmlLogfiles(uid));
	}

	@Test
	void storedConfigurationsSharingAnAliasGetDistinctAliasesWhenRead(@TempDir Path dir) throws Exception {
		cfsXmlManager manager = emptyManager(dir);
		for (String prefix : new String[] { "access", "cache" }) {
			xmlLogfiles squid = new xmlLogfiles();
			squid.typeOfProxySet("Squid");
			squid.pathSet(dir.resolve("logs").toString());
			squid.prefixSet(prefix);
			squid.aliasSet(prefix);
			manager.add(squid);
		}
		// both renamed alike, as an older file may hold them
		manager.getXmlLogfiles().forEach(config -> config.aliasSet("Proxy logs"));
		manager.write();

		assertEquals(Set.of("Proxy logs", "Proxy logs(1)"),
				new cfsXmlManager(null).getXmlLogfiles().stream().map(xmlLogfiles::aliasGet).collect(Collectors.toSet()));
	}

	@Test
	void anOffice365ClientSecretIsReadBackAsItWasSet(@TempDir Path dir) throws Exception {
		xmlLogfilesO365 o365 = new xmlLogfilesO365();
		o365.tenantIdSet("tenant-1");
		o365.clientSecretSet("s3cret&x");
		emptyManager(dir).add(o365);
		assertEquals("s3cret&x", ((xmlLogfilesO365) new cfsXmlManager(null).getXmlLogfiles(o365.uidGet())).getClientSecret());
	}

	@Test
	void anOlderDatabaseConfigurationWithoutPortConnectsWithTheTypeDefaults(@TempDir Path dir) throws Exception {
		emptyManager(dir);
		DatabaseConfiguration type = new DatabaseConfiguration("Older DB");
		type.defaultPortSet(1433);
		type.defaultUsernameSet("sa");
		LogConfigurationEngine.getInstance().addConfiguration(type);
		Files.writeString(Paths.get(utilProductPaths.createDbPath("logfilesManager.xml")), XmlTagsMaster.getHeaderTag()
				+ "<new class=\"wc.utils.xml.xmlLogfilesDb\"><set typeOfProxy=\"Older DB\" /><set path=\"dbhost\" />"
				+ "<set alias=\"Older DB\" /><set uid=\"2\" /></new>" + XmlTagsMaster.getFooterTag());

		DatabaseConnectionConfig account = ((xmlLogfilesDb) new cfsXmlManager(null).getXmlLogfiles("2")).dbEngineGet()
				.findAccount(Optional.empty());
		assertEquals(Optional.of(1433), account.getPort());
		assertEquals(Optional.of("sa"), account.getUserName());
	}

	@Test
	void aDatabaseConfigurationIsReadBackWithItsPassword(@TempDir Path dir) throws Exception {
		cfsXmlManager manager = emptyManager(dir);
		LogConfigurationEngine.getInstance().addConfiguration(new DatabaseConfiguration("Proxy DB"));
		xmlLogfilesDb db = new xmlLogfilesDb();
		db.typeOfProxySet("Proxy DB");
		db.pathSet("dbhost");
		db.portSet("1433");
		db.dbusernameSet("sa");
		db.dbpasswordSet("s3cret");
		manager.add(db);
		assertEquals("s3cret", ((xmlLogfilesDb) new cfsXmlManager(null).getXmlLogfiles(db.uidGet())).dbpasswordGet());
	}

	@Test
	void anImportThatExtendsTheEarlierOneKeepsItsFirstImportedTime(@TempDir Path dir) throws Exception {
		LogfileImportData log = new LogfileImportData("access.log", dir.toString(), "access", 1, 2048, 2048, 10, 0, 1000L,
				2000L, 9000L, 2000L, 5000L, 6000L, null);
		// as the importer records an import of the records from 4000 to 7000
		assertTrue(emptyManager(dir).setImportedTimes(log, log.getListBornOnDate(), 4000L, 7000L, 8000L));
		assertEquals(1000L, log.getListBornOnDate());
		assertEquals(2000L, log.getFirstImportedTime());
		assertEquals(7000L, log.getLastImportedTime());
		assertEquals(8000L, log.getDateImported());
	}

	@Test
	void logfileListingKeepsTheTimesOfEachLogfile(@TempDir Path dir) {
		xmlLogfiles written = new xmlLogfiles();
		written.uidSet("3");
		written.pathSet(dir.toString());
		written.prefixSet("access");
		LogfileImportData log = new LogfileImportData("access.log", dir.toString(), "access", 1, 2048, 2048, 10, 0, 1000L,
				2000L, 9000L, 2000L, 5000L, 6000L, null);
		written.logfiles.put(log.getFullPath(), log);

		xmlLogfiles read = new xmlLogfiles();
		read.uidSet("3");
		read.parseXmlLogfilesFile(written.toXmlString());

		LogfileImportData back = read.getUtilLogfileData(log.getFullPath());
		assertEquals(2048, back.getBytes());
		assertEquals(2000L, back.getFirstRecordedTime());
		assertEquals(9000L, back.getLastRecordedTime());
		assertEquals(5000L, back.getLastImportedTime());
		assertEquals(6000L, back.getDateImported());
		assertEquals("3", back.getSuffix());
		assertEquals(log.getStatusName(), back.getStatusName());
	}
}
