/*
 * Runs weekly on a timer and shrinks the bypass list in two passes. When too many entries share
 * one user agent, they are replaced by a single entry for that agent on every URL ("*"). When too
 * many share one URL, they are replaced by an entry for that URL with any agent. Each pass reads
 * the current list from the bypass service, adds the wildcard entry first and then removes the
 * covered specific entries one at a time by ID. The user-agent pass runs first, and the URL pass
 * re-reads the list afterwards, so it sees that pass's result.
 */
package unnamed;

import com.google.common.base.Objects;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Periodic task to consolidate bypass configuration items. It looks for 
 * highly duplicated URLs and User Agents and merges them into a single "*"
 * bypass entry.
 */
public class BypassConfigConsolidationTask extends TimerTask2{
    
    private static final String loggerName = BypassConfigConsolidationTask.class.getSimpleName();
    
    /**
     * Number of entries needed to trigger a consolidation.
     */
    private final int consolidationTrigger = Integer.parseInt(System.getProperty(
            "wc.proxy.authentication.bypass.consolidation.trigger.count", "10"));
    
    @Override
    public String getName(){
        return "Bypass Config Consolidation Timer Task";
    }
    
    @Override
    public Date getFirstDate(){
        //start at the next hour
        int firstHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hour after the current one, wrapping 23 to 0; nextOccurrenceAtHour turns that hour into
        // the first run date.
        return TimerTask2.nextOccurrenceAtHour(firstHour == 23 ? 0 : firstHour + 1);
    }
    
    @Override
    public long getRepeatDelay(){
        //once a week...plus or minus the start time. 
        return TimerTask2.hoursToMillis(24*7);
    }
    
    @Override
    public void doTask(){
        //go over all the UAs. If there are more then 10 URL's using the same
        //UA entry, consolidate.
        Map<String, List<String>> urlsByAgent = ServiceLocator.getBypassService().getBypasses().
                stream().collect(
                    Collectors.groupingBy(
                            BypassConfig::getUserAgent,
                            Collectors.mapping(
                                    BypassConfig::getUrl, Collectors.toList())
                    )
                );

        // An agent qualifies only with more than consolidationTrigger URLs, so the default of 10
        // needs 11. Agents that are already "*", are named "None" or are 32 characters or longer
        // are skipped. These counts include every entry for the agent, while removal below is
        // limited to entries with username "-".
        List<String> consolidationUrls = urlsByAgent.entrySet().stream().
                //remove the catch all
                filter(entry -> !entry.getKey().equals("*")).
                //ignore broad UA
                filter(entry -> entry.getKey().length() < 32).
                //ignore none UA 
                filter(entry -> !Objects.equal("None",entry.getKey())).
                filter(entry -> entry.getValue().size() > consolidationTrigger).
                map(entry -> entry.getKey()).
                collect(Collectors.toList());
 
        //consolidate.
        consolidationUrls.forEach(key -> this.consolidateUserAgentEntry(key, urlsByAgent.get(key)));
        
        //separate check on urls.
        Map<String, List<String>> agentsByUrl = ServiceLocator.getBypassService().getBypasses().
                stream().
                filter(bypass -> "-".equals(bypass.getUsername())).
                collect(Collectors.groupingBy(
                            BypassConfig::getUrl,
                            Collectors.mapping(
                                    BypassConfig::getUserAgent, Collectors.toList())
                    )
                );
         // This second read happens after the agent pass, so removed entries are gone and the new
         // URL-"*" entries group under the "*" key, which the filter drops. Only entries with
         // username "-" are counted, and this pass has no length or "None" filter.
         List<String> consolidationAgents = agentsByUrl.entrySet().stream().
                //remove the catch all
                filter(entry -> !entry.getKey().equals("*")).
                filter(entry -> entry.getValue().size() > consolidationTrigger).
                //by now these are only the specific URLs
                map(entry -> entry.getKey()).
                collect(Collectors.toList());
        
         consolidationAgents.forEach(key -> this.consolidateUrlEntry(key, agentsByUrl.get(key)));
    }
  
    /**
     * Adds the URL-wide entry with agent "*" and reason CONSOLIDATE, then removes each listed
     * agent's entry for this URL. The agent "*" filter keeps the entry just added, and entries
     * carrying a username stay.
     */
    private void consolidateUrlEntry(String key, final List<String> userAgents){
        String methodName = "consolidateUrlEntry";
        
        ErrorReporter.getInstance().report("System", ErrorReporter.LogLevel2.INFO, 
                String.format("%s::%s:Consolidating URL %s with %d user agents", 
                        loggerName, methodName, key, userAgents.size()));
        
        //add new wildcard entry
        ServiceLocator.getBypassService().addBypass(new BypassConfig(key, "*", BypassConfig.BypassReason.CONSOLIDATE));
        
        //get all the config entries and remove
        ServiceLocator.getBypassService().getBypasses().stream().
                filter(bc -> Objects.equal(bc.getUrl(), key) && 
                        userAgents.contains(bc.getUserAgent())).
                //ignore wildcard entry
                filter( bc -> !Objects.equal(bc.getUserAgent(), "*")).
                //ignore username based entries
                filter(bc -> "-".equals(bc.getUsername())).
                forEach(bypass -> {
                        //remove entry from the proxy configuration.
                        ServiceLocator.getBypassService().removeBypass(bypass.getId());
                });
    }

    /**
     * Mirror of consolidateUrlEntry for one user agent: the new entry has URL "*" and the default
     * "-" username, and the URL filter stops the removal from taking it or other "*" URL entries.
     */
    private void consolidateUserAgentEntry(String key, final List<String> processUrls){
        String methodName = "consolidateUseragentEntry";
               
        ErrorReporter.getInstance().report("System", ErrorReporter.LogLevel2.INFO, String.format("%s::%s:Consolidating UserAgent %s with %d urls", 
                        loggerName, methodName, key, processUrls.size()));
        
        //add new wildcard entry
        ServiceLocator.getBypassService().addBypass(new BypassConfig("*", key, BypassConfig.BypassReason.CONSOLIDATE));
        // Removal is by ID, so every matching specific entry is dropped, even when several share
        // the same URL and agent.
        ServiceLocator.getBypassService().getBypasses().stream().
                filter(bc -> Objects.equal(bc.getUserAgent(), key) && 
                        processUrls.contains(bc.getUrl())).
                filter(bc -> !Objects.equal(bc.getUrl(), "*")).
                //ignore username based entries
                filter(bc -> "-".equals(bc.getUsername())).
                forEach(bypass -> {
                        //remove entry from the proxy configuration.
                        ServiceLocator.getBypassService().removeBypass(bypass.getId());
                });
    }
}
