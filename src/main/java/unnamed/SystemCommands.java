/*
 * Exposes a process-wide map of named command strings loaded once from systemCommands.xml under
 * the product's database path. The private constructor fills the map through ConfigReader during
 * class initialisation. A failed load is logged and raised as a system error, but the instance is
 * still created; a successful one logs every entry. get and getOrDefault only read the map.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

public class SystemCommands {
    
    private static final String MANAGER_NAME="systemCommandsManager";
    
    
    /**
     * Must stay above INSTANCE: static fields initialise in textual order, and the constructor run
     * by INSTANCE's initialiser reads this path.
     */
    private static final String configPath = utilProductPaths.createDbPath("systemCommands.xml");//Configuration Path for the system commands
    
    private final Map<String,String> commands = new HashMap<>();
    
    private static final SystemCommands INSTANCE =new SystemCommands();
    
    private SystemCommands(){
        
        /**
         * Load the configuration.
         */
        if (!loadCommands()){
            if (logging.getInstance().perrReady()){
                logging.getInstance().perr(MANAGER_NAME, "constructor", "ERROR: unable to load system commands");
            }
            loggingEvent.systemError("unable to load system commands");
        } else {
            if (logging.getInstance().pminReady()){
                logging.getInstance().pmin(MANAGER_NAME, "constructor", toString());
            }
        }
    }
    
    public static SystemCommands getInstance(){
        return INSTANCE;
    }
    
    /**
     * Load the Configuration Data from the Config File.
     * @return True if was able to load to false otherwise.
     */
    private boolean loadCommands(){
        commands.clear();
        return new ConfigReader(configPath, commands).load();
    }
    
    public String get(String key){
        
        if (key != null){
            return commands.get(key);
        }
        return null;
    }
    
    public String getOrDefault(String key,String alternateValue){
        // Checks containsKey rather than testing for null, so a present key returns its stored
        // value even when that value is null.
        if ((key != null) && commands.containsKey(key)){
            return commands.get(key);
        }
        return alternateValue;
    }
    
    @Override
    public final String toString(){
        StringBuffer ret = new StringBuffer();
        ret.append("System Commands:");
        ret.append("\n");
        ret.append("\t").append("Configuration File").append("(").append(this.configPath).append(")").append("\n");
        // An empty map prints <EMPTY> with no trailing newline; entries print in HashMap order,
        // each on its own line.
        if (commands.isEmpty()){
            ret.append("\t").append("<EMPTY>");
        } else {
            commands.entrySet().stream().forEach((entry) -> {
                ret.append("\t").append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
            });
        }
        
        return ret.toString();
    }
    
    
}
