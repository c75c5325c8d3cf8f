package unnamed;

/**
 * The appliance context that the directory import from another appliance reads: the password of
 * that appliance's admin account, kept in the settings under "appliance.password".
 */
public class AppContext {
	public static final AppContext instance = new AppContext();

	public Settings getSettings() {
		return new Settings();
	}

	public static class Settings {
		public String getPassword() {
			return CfsData.cfsConfig == null ? "" : CfsData.cfsConfig.getSettingsMap().getOrDefault("appliance.password", "");
		}
	}
}
