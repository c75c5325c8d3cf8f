package wc.utils.ap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.ProtocolManager;
import wc.utils.utilProductPaths;

/**
 * A protocol definition entered in the console is saved to the protocol definitions file and read
 * back from it.
 */
class apProtocolDataTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void install() throws Exception {
		utilProductPaths.reset(root.toString(), "cyblock");
		Files.createDirectories(Path.of(utilProductPaths.getDbDirectory()));
	}

	@Test
	void aProtocolsSignatureAndProgramAreSavedAndReadBack() {
		ProtocolManager manager = ProtocolManager.getInstance();
		manager.addProtocol(apProtocolData.parse("Chat", "Messaging", "", "", "0,AT&T <hello>", "at&t \"chat\".exe", ""));

		manager.saveConfiguration();
		manager.loadConfiguration();

		apProtocolData chat = manager.getProtocolByName("Chat");
		assertEquals("AT&T <hello>", new String(chat.signaturesGet().get(0).signatureGet()));
		assertEquals("at&t \"chat\".exe", chat.programsGet().get(0).nameGet());
	}
}
