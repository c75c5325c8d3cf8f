package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import wc.utils.list.pluginCfgData;

class VersionFactoryTest {

	// createProduct takes the product code in its ROT13 form; ROT13 is its own inverse.
	private static String code(String name) {
		return RotCipher.decodeROT13(name);
	}

	@Test
	void eachProductCodeGivesItsProduct() {
		assertEquals(ReporterVersion.class, VersionFactory.createProduct(code("cyfin reporter professional"), false).getClass());
		assertEquals(CyfinVmProduct.class, VersionFactory.createProduct(code("CYFIN VM"), true).getClass());
		ProductVersion vm = VersionFactory.createProduct(code("cyblock proxy vm"), false);
		assertTrue(vm.isAppliance() && vm.isVirtualMachine() && vm.isCyblock());
		assertEquals(ProxyVersion.class, VersionFactory.createProduct(code("Cyblock SA"), false).getClass());
		assertTrue(VersionFactory.createProduct(code("Cyblock SA"), true).isCloud());
	}

	@Test
	void theListPluginIsDownloadedOverHttps() {
		pluginCfgData list = VersionFactory.createProduct(code("Cyblock SA"), false).getListPluginData();
		assertTrue(list.remoteUrlGet().startsWith("https://") && list.asiaRemoteUrlGet().startsWith("https://"), list.remoteUrlGet());
	}

	@Test
	void anUnknownCodeIsRefusedShowingTheEncodedCode() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> VersionFactory.createProduct(code("Cyblock XX"), false));
		assertTrue(e.getMessage().endsWith(code("Cyblock XX")));
	}
}
