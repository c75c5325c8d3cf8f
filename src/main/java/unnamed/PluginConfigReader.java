package unnamed;

import java.util.TreeSet;

import wc.utils.list.pluginCfgData;

public final class PluginConfigReader extends XmlObjectReader {
    private static final String TAG="pluginCfgDataReader";
    /**
     * TreeSet, so entries that compare equal under pluginCfgData's ordering collapse into one.
     */
    private TreeSet<pluginCfgData> plugins = new TreeSet<pluginCfgData>();

    /**
     * param fileName, name of our plugins.xml file
     */
    public PluginConfigReader(String fileName) {
        super(fileName);
    }

    /**
     * Provides a uniform method of handling stored objects
     *
     * @param obj object that implements a complete event
     */
    @Override
    public void onObjectComplete(Object obj) {
        // Completed objects of other types are ignored.
        if (obj instanceof pluginCfgData) {
            plugins.add((pluginCfgData) obj);
        }
    }

    /**
     * returns plugins extracted from the plugins.xml file
     * <p/>
     * companion method for PluginRegistry
     *
     * @return plugins
     */
    public TreeSet<pluginCfgData> getPlugins() {
        // Returns the internal set itself. loadPlugins copies it into the registry with addAll.
        return plugins;
    }
}
