/*
 * Process-wide registry of log configurations, looked up by name. loadConfigurations reads xml
 * configurations from a war archive until one read succeeds, and rescans a custom directory of xml
 * files on every call. addXmlFile turns each parsed file into a LogfileConfiguration, and
 * addConfiguration stores it under every configuration name and legacy name it declares. The name
 * lists load first, then filter the shared map by the legacy flag of its keys.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;
import wc.utils.war.warFileHandler;

/**
 * Manages the wizard configuration names and legacy configurations.
 */
public class LogConfigurationEngine
{

    public static final String PRODUCT_NAME = "Blue Coat (No Stem)";
    private static final String LOGGER_NAME = "LogEngine";
    /**
     * Both paths are fixed once, when the class loads.
     */
    private static final String CONFIG_WAR_PATH = utilProductPaths.getRootDirectory() + "/logconfigurations.war";
    private static final String CUSTOM_CONFIG_DIR = utilProductPaths.getMyFilesDirectory() + "/customLogConfiguration";

    private boolean loaded = false;
    private static final LogConfigurationEngine INSTANCE = new LogConfigurationEngine();

    /**
     * Map key whose equality and hash use only the name, so a legacy and a non-legacy registration
     * with the same name share one entry. HashMap.put on an equal key keeps the first key object
     * and replaces the value. The flag of the first registration therefore stays, while the
     * configuration of the later one wins.
     */
    private static class ConfigKey
    {

        public String name;
        public boolean legacy;

        public ConfigKey(String name, boolean legacy)
        {
            this.name = name;
            this.legacy = legacy;
        }

        /**
         * Lookup key; legacy stays false, which has no effect on equality.
         */
        public ConfigKey(String name)
        {
            this.name = name;
        }

        @Override
        public int hashCode()
        {
            int hash = 7;
            hash = 37 * hash + Objects.hashCode(this.name);
            return hash;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final ConfigKey other = (ConfigKey) obj;
            if (!Objects.equals(this.name, other.name))
            {
                return false;
            }
            return true;
        }

    }

    /**
     * Shared state with no synchronization; one configuration object appears once for each name it
     * is registered under.
     */
    private Map<ConfigKey, LogfileConfiguration> configurations = new HashMap<>();

    private LogConfigurationEngine()
    {
    }

    public static LogConfigurationEngine getInstance()
    {
        return INSTANCE;
    }

    /**
     * Collects key names, so a wizard configuration registered as A and B yields both, in sorted
     * order.
     */
    public Set<String> getWizardConfigNamesSorted()
    {
        loadConfigurations();
        TreeSet<String> set = new TreeSet<>();

        for (Map.Entry<ConfigKey, LogfileConfiguration> entry : configurations.entrySet())
        {
            if (!entry.getKey().legacy)
            {
                if (entry.getValue().isAddToLogfileSetupWizard())
                {
                    set.add(entry.getKey().name);
                }
            }
        }
        return set;

    }

    /**
     * Unlike the sorted variant, maps each matching entry to the configuration's own name, so a
     * configuration listed under several names appears once.
     */
    public Set<String> getWizardConfigNames()
    {
        loadConfigurations();
        return configurations.entrySet().stream()
                .filter(entry -> entry.getKey().legacy == false)
                .filter(entry -> entry.getValue().isAddToLogfileSetupWizard())
                .map(entry -> entry.getValue().configNameGet())
                .collect(Collectors.toSet());
    }

    /**
     * Every non-legacy name a configuration is registered under.
     */
    public Set<String> getConfigurationNames()
    {
        loadConfigurations();
        return configurations.keySet().stream()
                .filter(key -> !key.legacy)
                .map(key -> key.name)
                .collect(Collectors.toSet());
    }

    public LogfileConfiguration getConfiguration(String name)
    {
        return getConfiguration(name, false);
    }

    /**
     * Without reload nothing is loaded here, so a lookup made before any load finds only
     * configurations added directly. Legacy and non-legacy names are both found, because the key
     * compares by name alone.
     */
    public LogfileConfiguration getConfiguration(String name, boolean reload)
    {
        if (reload)
        {
            loadConfigurations();
        }
        return configurations.get(new ConfigKey(name));
    }

    /**
     * Loads the xml configurations of the war file once, then the xml files of the custom configuration directory.
     */
    private void loadConfigurations()
    {
        // The loaded flag is set only after every war entry is read. An IOException leaves it
        // false, so the next call reads the war again and re-adds the entries already stored.
        if (!loaded)
        {
            warFileHandler warfile = null;
            try
            {
                warfile = new warFileHandler(CONFIG_WAR_PATH);
                for (String file : warfile.listFiles("/"))
                {
                    addXmlFile(new CustomUrlParser(warfile.openInputStream("/" + file)), CONFIG_WAR_PATH + "/" + file);
                }
                loaded = true;
            } catch (IOException ex)
            {
                if (logging.getInstance().perrReady())
                {
                    logging.getInstance().perr(LOGGER_NAME, "checkForXmlConfigurations", "IOException occured: " + ex.getMessage());
                }
            } finally
            {
                try
                {
                    if (null != warfile)
                    {
                        warfile.close();
                    }
                } catch (IOException ex)
                {
                    if (logging.getInstance().perrReady())
                    {
                        logging.getInstance().perr(LOGGER_NAME, "checkForXmlConfigurations", "Error closing war file: " + ex.getMessage());
                    }
                }
            }
        }
        // The custom directory is read on each call, and its files replace earlier entries that
        // have the same names. A missing directory gives null and is skipped.
        File dir = new File(CUSTOM_CONFIG_DIR);
        File[] files = dir.listFiles();
        if (null != files)
        {             
            for (File file : files)
            {
                if (file.getName().endsWith(".xml"))
                {
                    try
                    {
                        addXmlFile(new CustomUrlParser(file.getPath()), file.getPath());
                    } catch (Exception exception)
                    {
                        if (logging.getInstance().perrReady())
                        {
                            logging.getInstance().perr(LOGGER_NAME, "checkForXmlConfigurations", "File " + file + ": exception occured.");
                            logging.getInstance().perrStackTrace(LOGGER_NAME, "checkForXmlConfigurations", exception);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the first object parsed from an xml log configuration to the engine.
     */
    private void addXmlFile(CustomUrlParser parser, String filePath)
    {
        // Only the first parsed object is used; a result of any other type is dropped without a
        // log message.
        if (parser.isParsed())
        {
            Object obj = parser.getResults().get(0);
            if (obj instanceof LogfileConfiguration)
            {
                addConfiguration((LogfileConfiguration) obj);
            } else if (obj instanceof RecordConfigurations)
            {
                addConfiguration(new RecordLogfileConfiguration((RecordConfigurations) obj));
            }
        } else
        {
            if (logging.getInstance().perrReady())
            {
                logging.getInstance().perr(LOGGER_NAME, "addXmlFileToEngine", "XML Log Configuration file " + filePath + ": unable to parse.");
            }
        }
    }

    /**
     * Registers the same object under each of its names; a name already present gets this
     * configuration as its value.
     */
    public void addConfiguration(LogfileConfiguration setup)
    {
        for (String name : setup.getAllConfigurationNames())
        {
            configurations.put(new ConfigKey(name, false), setup);
        }

    for (String name : setup.legacyConfigNamesGet())
        {
            configurations.put(new ConfigKey(name, true), setup);
        }        
    }

    /**
     * Loads an xml configuration from the classpath; any exception is logged and not thrown.
     */
    public void loadResource(String resourceName)
    {
        try
        {
            addXmlFile(new CustomUrlParser(getClass().getResourceAsStream(resourceName)), resourceName);
        } catch (Exception exception)
        {
            if (logging.getInstance().perrReady())
            {
                logging.getInstance().perr(LOGGER_NAME, "checkForXmlConfigurations", "Resource " + resourceName + ": exception occured.");
                logging.getInstance().perrStackTrace(LOGGER_NAME, "checkForXmlConfigurations", exception);
            }
        }
    }
}
