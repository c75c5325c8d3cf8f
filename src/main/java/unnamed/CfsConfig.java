package unnamed;

import wc.cf.server.cfsCfgMaster;
import wc.utils.utilProductPaths;

/**
 * Server configuration based on cfsCfgMaster.
 */
public class CfsConfig extends cfsCfgMaster
{
	public static String configName = "cfsCfg";

	public CfsConfig(String path, String backupPath)
	{
		final String strMethodName = "constructor";
		lastModifiedDateUpdated = 0;
		cfgPath = path;
		// make sure the path has a path separator at the end.
		if( !cfgPath.endsWith( utilProductPaths.getFileSeparator() ) )
		{
			cfgPath += utilProductPaths.getFileSeparator();
		}
		cfgBackupPath = backupPath;

		CommonUtils.configure(15L);

		// initialize() runs last, after the path fields are set and the trailing separator added.
		initialize();
	}

	/**
	 * Migrates java memory configuration settings from memInit.cfg and memMax.cfg in the DB directory
	 * to the new service.conf-based settings.
	 * @param args - DB directory followed by the service.conf file path
	 */
	public static final void migrateMemorySettings(String[] args)
	{
		// Only lines holding exactly the defaults 128 and 256 are rewritten. For example,
		// memInit.cfg containing 512 turns wrapper.java.initmemory=128 into
		// wrapper.java.initmemory=512.
		final String initMemKey = "wrapper.java.initmemory=";
		final String maxMemKey = "wrapper.java.maxmemory=";

		// args must hold the DB directory and then the service.conf path; fewer than two throws
		// ArrayIndexOutOfBoundsException.
		System.out.println("DB Directory: " + args[0]);
		System.out.println("service.conf File: " + args[1]);

		// get current memory values.
		String oldInitMem = ConfigFileReader.read(
				"" + args[0] + utilProductPaths.getFileSeparator() + "memInit.cfg", false);
		String oldMaxMem = ConfigFileReader.read(
				"" + args[0] + utilProductPaths.getFileSeparator() + "memMax.cfg", false);

		// The reader signals failure with a string starting "ERROR". Both files must read before
		// anything is written, and the max setting is tried only after the init setting was
		// replaced.
		if( !oldInitMem.startsWith( "ERROR" ) && !oldMaxMem.startsWith( "ERROR" ))
		{
			// have the updated values. Now overwrite existing values in new configuration file.
			if( !FileTextUtils.replaceInFile( initMemKey + "128", initMemKey + oldInitMem, args[1]))
			{
				System.err.println("ERROR: unable to migrate init memory settings to the new service.conf configuration file.");
			}
			else if( !FileTextUtils.replaceInFile( maxMemKey + "256", maxMemKey + oldMaxMem, args[1]))
			{
				System.err.println("ERROR: unable to max migrate memory settings to the new service.conf configuration file.");
			}
			else
			{
				System.out.println("Successfully migrated memory settings to the new service.conf configuration file.");
			}
		}
		else
		{
			System.err.println("ERROR: unable to read current memory settings.");
		}
	}
}
