/*
 * Loads a krb5.conf style file into four insertion-ordered maps, one per known section. Settings
 * can then add a realm and a domain mapping, and all four sections are written back to the same
 * path. readConfigFile keeps the current section's handler in a local variable and passes each
 * following line to it. The realm handler also carries the realm being read across lines in
 * currentRealm. The maps are never cleared, so each read adds to what earlier reads or updates
 * left, and the usual order is updateFromSettings, which reads first, then writeConfigFile.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wc.proxy.authentication.NegotiateSettings;

/**
 * Read a krb5.conf file.
 *
 */
public class KrbConfigReader {
    private static final String loggerName = KrbConfigReader.class.getSimpleName();
    
    private final Path configPath;
    private final KrbConfig config = new KrbConfig();
    
    /**
     * Matches a whole trimmed line such as "[realms]" and captures the name inside the brackets.
     */
    private final Pattern sectionPattern = Pattern.compile("\\[(.*)\\]");
    
    /**
     * Set by a "NAME = {" line and cleared once that realm's kdc has been stored.
     */
    private String currentRealm = null;
    

    /**
     * Simple object for the INI file information.
     */
    public static class KrbConfig{
       
        /**
         * Insertion order lets writeConfigFile emit entries in the order they were read or added;
         * re-putting an existing key keeps its first position.
         */
        private final Map<String, String> logging = new LinkedHashMap<>();
        private final Map<String, String> libdefaults = new LinkedHashMap<>();
        /** Indexed by realm. */
        private final LinkedHashMap<String, String> realms = new LinkedHashMap<>();
        private final Map<String, String> domainRealms = new LinkedHashMap<>();

        public KrbConfig(){
            //empty on purpose.
        }
        
        @Override
        public String toString(){
            return "KrbConfig{" + "logging=" + logging + ", libdefaults=" + libdefaults + ", realms=" + realms + ", domainRealms=" + domainRealms + '}';
        }
    }
    
    public KrbConfigReader(){
        // Default path used when no path is given.
        this.configPath = Paths.get("/etc/krb5.conf");
    }

    public KrbConfigReader(Path configPath){
        this.configPath = configPath;
    }

    public void addLoggingEntry(String line){
        // A line with no "=" yields one part and is dropped; a later line with the same key
        // overwrites the earlier value.
        final String [] parts = line.split("=");
        if (parts.length > 1){
            this.config.logging.put(parts[0].trim(), parts[1].trim());
        }
    }
    
    public void addLibDefaultsEntry(String line){
        final String [] parts = line.split("=");
        if (parts.length > 1){
            this.config.libdefaults.put(parts[0].trim(), parts[1].trim());
        }
    }
    
    /**
     * Example: "EXAMPLE.COM = {" followed by "kdc = kdc1:88" stores EXAMPLE.COM -> kdc1:88. Other
     * keys such as admin_server and the closing "}" store nothing. Only the first kdc of a realm
     * is kept, because currentRealm is cleared after it.
     */
    public void addRealmEntry(String line){
        final String [] parts = line.split("=");

        //skip single line
        if (parts.length > 1){
            
            //start of multiline details
            if (parts[1].trim().equals("{")){
                currentRealm = parts[0].trim();
            }else if(parts[0].trim().equalsIgnoreCase("kdc") && currentRealm != null){
                this.config.realms.put(currentRealm, parts[1].trim());
                currentRealm = null;
            }
        }
        
    }
    
    public void addDomainRealmEntry(String line){
        //TODO: This *could* have more then 2 parts if "{" followed by multi-line until "}"
        final String [] parts = line.split("=");
        if (parts.length > 1){
            this.config.domainRealms.put(parts[0].trim(), parts[1].trim());
        }
    }
    
    /**
     * Read in a krb5.conf style file. Doesn't correctly handle
     * multi-line.
     */
    public void readConfigFile() throws IOException{
        String methodName = "readConfigFile";
        try{
            // readAllLines decodes as UTF-8; the handler starts null, so lines before the first
            // known section header are ignored.
            final List<String> lines = Files.readAllLines(configPath);
            
            Consumer<String> consumer = null;
            Matcher matcher = null;
            
            for (String line : lines){
                //ignore blank lines
                if (line.isBlank()) continue;
                
                //this may be a section header
                matcher = sectionPattern.matcher(line.trim());

                if(matcher.matches()){
                    String section = matcher.group(1);

                    if ("logging".equalsIgnoreCase(section)){
                        consumer = this::addLoggingEntry;
                        continue;
                    }else if ("libdefaults".equalsIgnoreCase(section)){
                        consumer = this::addLibDefaultsEntry;
                        continue;
                    }else if ("realms".equalsIgnoreCase(section)){
                        consumer = this::addRealmEntry;
                        continue;
                    }else if ("domain_realm".equalsIgnoreCase(section)){
                        consumer = this::addDomainRealmEntry;
                        continue;
                    }
                    //unknown section header, nothing to do, but continue
                    continue;
                }

                // Lines are passed untrimmed and the handlers trim key and value themselves;
                // comment lines containing "=" are stored with the "#" in the key.
                if (consumer != null){
                    consumer.accept(line);
                }
            }            
        }catch(IOException ex){
            if (AppLogger.getInstance().isErrorEnabled()){
               AppLogger.getInstance().error(loggerName, methodName, String.format("ERROR: XXX. %s", ex)); 
            }

            ErrorReporter.getInstance().reportError(loggerName, ErrorReporter.LogLevel2.ERROR, 
                    String.format("ERROR: XXX. %s", ex));
            // Rethrown after logging, so updateFromSettings also stops before changing any map.
            throw ex;
        }
    }
    
    public void updateFromSettings(NegotiateSettings settings) throws IOException{
       
        //start with the current settings.
        this.readConfigFile();
        
        // Example: domain example.com, server kdc1 and port 88 give realm EXAMPLE.COM -> kdc1:88
        // and domain_realm .example.com -> EXAMPLE.COM; an entry already read for the same realm
        // is overwritten.
        this.config.realms.put(settings.getDomain().toUpperCase(), 
                String.format("%s:%d", settings.getServer(), settings.getPort()));
        
        //kdc = localhost:1088
        this.config.domainRealms.put("."+settings.getDomain(), settings.getDomain().toUpperCase());     
    }
    
    /**
     * Keys kept from "#" lines are written flush left so they stay comments; other keys get four
     * spaces of indent.
     */
    private String formatEntry(String key, String value){
        //different format according to comment.
        return String.format("%s%s = %s\n", key.startsWith("#") ? "" : "    ", key, value);
    }
    
    public void writeConfigFile() throws IOException{
        //logging first
        StringBuilder sb = new StringBuilder();
        
        //start with logging
        sb.append("[logging]\n");
        this.config.logging.entrySet().stream().forEachOrdered((entry) -> {
            sb.append(formatEntry(entry.getKey(), entry.getValue()));
        });
        
        sb.append("\n[libdefaults]\n");
        this.config.libdefaults.entrySet().stream().forEachOrdered((entry) -> {
            sb.append(formatEntry(entry.getKey(), entry.getValue()));
        });
        
        sb.append("\n[realms]\n");
        // Each realm is written as a block containing only its kdc value.
        this.config.realms.entrySet().stream().forEachOrdered((entry) -> {
            sb.append("    ").append(entry.getKey()).append(" = {\n")
                    .append("\t\t").append("kdc = ").append(entry.getValue())
                    .append("\n\t}\n");
        });
        
        sb.append("\n[domain_realm]\n");
        this.config.domainRealms.entrySet().stream().forEachOrdered(entry -> {
            sb.append(formatEntry(entry.getKey(), entry.getValue()));
        });
        
        // Creates the file if it is missing and replaces any existing content with the rebuilt
        // text.
        Files.writeString(this.configPath, sb.toString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }
    
    public KrbConfig getConfig(){
        return this.config;
    }
}
