/*
 * Registers SystemInfo2 through bindByName with the wc.system.information property value, plus
 * MxBeanSystemInfo on Windows and SigarSystemInfo elsewhere.
 */
package unnamed;

public class SystemInfoModule extends AbstractModule {
	private static final String systemInfoPropertyName = "wc.system.information";

	@Override
	public void configure() {
		bindByName(SystemInfo2.class, System.getProperty(systemInfoPropertyName), System.getProperty("os.name").startsWith("Windows") ? MxBeanSystemInfo.class : SigarSystemInfo.class);
	}
}
