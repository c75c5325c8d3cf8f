package wc.utils.filebeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.utils.filebeat.modules.O365Module;

class FilebeatConfiguratorTest {

	@Test
	void theFilebeatConfigurationIsWrittenAndReadBack(@TempDir Path install) throws Exception {
		Files.createDirectories(install.resolve("modules.d"));
		Files.writeString(install.resolve("filebeat.yml"), "output.elasticsearch:\n  hosts: [\"127.0.0.1:9200\", \"127.0.0.2:9200\"]\n");
		Files.writeString(install.resolve("modules.d/o365.yml"), "- module: o365\n  audit:\n    enabled: false\n");
		FilebeatConfigurator configurator = new FilebeatConfigurator(install.toString());

		configurator.updateConfiguration(Map.of(FilebeatConfigurator.ELASTICSEARCH_HOSTS_KEYWORD, "127.0.0.1:9201"));
		assertEquals("127.0.0.1:9201", configurator.getConfiguration().get(FilebeatConfigurator.ELASTICSEARCH_HOSTS_KEYWORD));
		assertTrue(configurator.isSafeToDisableFilebeat(), "no module enabled yet");

		O365Module o365 = configurator.getOffice365Config();
		O365Module.O365ModuleTenant tenant = new O365Module.O365ModuleTenant();
		tenant.setId("tenant-1");
		tenant.setName("example.onmicrosoft.com");
		o365.getAudit().setEnabled(true);
		o365.getAudit().setApplicationId("app-1");
		o365.getAudit().setTenants(List.of(tenant));
		configurator.updateOffice365Config(o365);

		String yaml = Files.readString(install.resolve("modules.d/o365.yml"));
		assertTrue(yaml.contains("var.application_id: \"app-1\"") && yaml.contains("var.tenants:"), yaml);
		assertFalse(yaml.contains("var.client_secret"), "unset values are left out");
		assertEquals("tenant-1", configurator.getOffice365Config().getAudit().getTenants().get(0).getId());
		assertFalse(configurator.isSafeToDisableFilebeat(), "the o365 audit input is on");
	}

	@Test
	void aMissingInstallIsReported(@TempDir Path install) {
		FilebeatConfigurator configurator = new FilebeatConfigurator(install.resolve("none").toString());
		assertThrows(FilebeatException.class, () -> configurator.updateConfiguration(Map.of()));
		assertThrows(FilebeatException.class, configurator::getOffice365Config);
		assertFalse(configurator.isSafeToDisableFilebeat());
	}
}
