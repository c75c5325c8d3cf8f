package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SystemInfoModuleTest {

	@AfterEach
	void clear() {
		System.clearProperty("wc.system.information");
	}

	@Test
	void theNamedBackendMeasuresThisHostAndProcess() throws Exception {
		System.setProperty("wc.system.information", MxBeanSystemInfo.class.getName());
		SystemInfo2 info = InjectorFactory.createInjector(new SystemInfoModule()).getInstance(SystemInfo2.class);

		assertEquals(MxBeanSystemInfo.class, info.getClass());
		assertEquals(ProcessHandle.current().pid(), info.getCurrentPid());
		assertTrue(info.getTotalPhysicalMemory() > 0);
		assertTrue(info.getMemoryUsage(info.getCurrentPid()) > 0);
	}

	@Test
	void anUnknownBackendFallsBackToThePlatformDefault() {
		System.setProperty("wc.system.information", "unnamed.NoSuchSystemInfo");
		Class<?> expected = System.getProperty("os.name").startsWith("Windows") ? MxBeanSystemInfo.class : SigarSystemInfo.class;
		assertEquals(expected, InjectorFactory.createInjector(new SystemInfoModule()).getInstance(SystemInfo2.class).getClass());
	}
}
