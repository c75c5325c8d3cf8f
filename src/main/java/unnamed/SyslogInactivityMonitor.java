/*
 * Runs once a day and checks each configured embedded syslog server for inactivity. It compares
 * the time since the server's broker last fired an event (or since the port opened) with an alert
 * period that is read fresh on every check. Handlers are examined only for ports that are still
 * active, and their last logged time is compared with the same period. The outcome is an OK or
 * ERROR health record whose message lists the stale ports and handlers, and whose event
 * notification carries the errored server stats with their broker stats plus the errored handlers.
 * Until one alert period has passed since construction, checkStatus returns null.
 */
package unnamed;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import wc.config.data.health.HealthRecord;

/**
 * Monitor to check that the embedded syslog ports are active and receiving records.
 *
 */
public class SyslogInactivityMonitor implements HealthMonitor
{
    private static final String MODULE_NAME = "SyslogInactivityMonitorModule";
    public static final String LABEL = "Syslog Inactivity";
    private final DeviceAddress config;
    /**
     * The supplier is called on each check, so a change to the period takes effect at the next run
     * without rebuilding the monitor.
     */
    private final Supplier<Duration> alertPeriod;
    /**
     * This is the construction time. Inactivity is not judged until at least one alert period has
     * passed since it.
     */
    private final LocalDateTime startTime = LocalDateTime.now();
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm:ss a");

    public SyslogInactivityMonitor(DeviceAddress config, Supplier<Duration> alertPeriod)
    {
        this.config = config;
        this.alertPeriod = alertPeriod;
    }

    @Override
    public String getModuleName()
    {
        return LABEL;
    }

    /**
     * Returns the duration between this monitor checking its status.
     *
     * @return Returns the duration between this monitor checking its status.
     */
    @Override
    public Duration getCheckFrequency()
    {
        return Duration.ofDays(1);
    }

    /**
     * Checks the status of the configured embedded syslog servers,
     *
     * @return the aggregated health status across all configured syslog servers.
     */
    @Override
    public HealthRecord checkStatus()
    {
        final String methodName = "checkStatus";
        LocalDateTime time = LocalDateTime.now();
        Duration duration = this.alertPeriod.get();

        if(AppLogger.getLogger().isInfoEnabled()){
            AppLogger.getLogger().error(MODULE_NAME, methodName, String.format("Syslog inactivity alert period set to %s", duration));
        }

        // For example, with a 24-hour period and a monitor built 10 hours ago, 10 hours is less
        // than 24 hours, so the method returns null instead of a record.
        if(Duration.between(this.startTime, time).compareTo(duration) < 0){
            // Cannot determine inactivity yet.

            if(AppLogger.getLogger().isWarnEnabled()){
                AppLogger.getLogger().warn(MODULE_NAME, methodName, String.format("System started (%s) less than frequency of %s, cannot determine inactivity", this.startTime, duration));
            }

            return null;
        }

        // These rules are fetched per check from the forwarder for this device, so newly added
        // servers are picked up on the next run.
        Collection<ServerGroup> servers = ServiceLocator.getSyslogForwarder(this.config).listRules();

        if (servers.isEmpty())
        {
            // With no servers configured, the result is OK and carries an event notification with
            // no errored servers or handlers.
            return HealthRecord.newBuilder().setModule("Syslog Inactivity").setSubSystem("syslog").setStatus(HealthRecord.HealthStatus.OK).setStatusMessage("No syslog servers configured.").setEventNotification(new SyslogInactivityEvent()).build();
        }

        // The broker stats of errored servers are keyed by port, and the errored-server map built
        // later looks them up by each server's port.
        Map<Integer, SyslogMessageBroker.BrokerStats> brokerByPort = new HashMap<>();
        Map<ServerGroup.ServerStat, HealthRecord.HealthStatus> portStatus = new HashMap<>();
        // A LinkedHashMap keeps handlers in the order they were visited, which is server iteration
        // order and then handler order, and the errored-handler list inherits that order.
        Map<FilteringSyslogEventConsumer.SessionStats, HealthRecord.HealthStatus> handlerStatus = new LinkedHashMap();
        StringBuilder portNames = new StringBuilder();
        StringBuilder errorText = new StringBuilder();

        servers.stream()
           .forEachOrdered(s -> {
               portNames.append(s.getServer().getPort()).append(",");

            // LocalDateTime.MIN means the broker has never fired an event, so the port-opened time
            // is used instead. For example, a port opened 30 hours ago with no events and a
            // 24-hour period gives 30 hours, which is past the period.
            LocalDateTime last = s.getBroker().getLastEventTriggeredTime() == LocalDateTime.MIN ? s.getServer().getPortOpened() : s.getBroker().getLastEventTriggeredTime();
            Duration d = Duration.between(last, time);

            // The comparison is strict, so a gap exactly equal to the period still counts as
            // active.
            if(d.compareTo(duration) > 0)
               {
                errorText.append("\tSyslog port \"")
                    .append(s.getServer().getPort())
                        .append("\" has not received data since ")
                        .append(last.format(this.timeFormatter))
                        .append("(").append(d.toMinutes()).append(" minutes)\n");

                portStatus.put(s.getServer(), HealthRecord.HealthStatus.ERROR);
                // Only errored servers get a broker entry, so every lookup in the errored-server
                // map finds one.
                brokerByPort.put(s.getServer().getPort(), s.getBroker());
               }
            else{
                // Handlers are checked only on this branch, so a stale port never adds handler
                // errors on top of its own error.
                portStatus.put(s.getServer(), HealthRecord.HealthStatus.OK);

                s.getHandlers().stream()
                        .forEach(hStat -> {
                            // MIN again means nothing has been logged yet, and the handler falls
                            // back to its server's port-opened time.
                            LocalDateTime lastH = hStat.getLastLoggedTime() == LocalDateTime.MIN ? s.getServer().getPortOpened() : hStat.getLastLoggedTime();
                            Duration dH = Duration.between(lastH, time);

                            if(dH.compareTo(duration) > 0){
                                errorText.append("\tHandler \"").append(hStat.getName()).append("\"")
                                        .append(" has not received data since ").append(lastH.format(this.timeFormatter)).append("(")
                                        .append(dH.toMinutes()).append(" minutes)\n");

                                handlerStatus.put(hStat, HealthRecord.HealthStatus.ERROR);
                            }
                            else{
                                handlerStatus.put(hStat, HealthRecord.HealthStatus.OK);
                            }
                        });
            }
        });

        // pick the errored syslog servers, keyed by server stat with the broker stat as value
        Map<ServerGroup.ServerStat, SyslogMessageBroker.BrokerStats> erroredServers = portStatus.entrySet().stream()
                .filter(e -> e.getValue() == HealthRecord.HealthStatus.ERROR)
                .sorted((entry1, entry2) -> Integer.compare(entry1.getKey().getPort(), entry2.getKey().getPort()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toMap(server -> server, server -> brokerByPort.get(server.getPort())));
        // Handler errors are kept in a list, and their count is added to the server errors in the
        // final message.
        List<FilteringSyslogEventConsumer.SessionStats> erroredHandlerStatus = handlerStatus.entrySet().stream()
                .filter(e -> e.getValue() == HealthRecord.HealthStatus.ERROR)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        // Both collections are empty only when every port was active and every handler on those
        // ports was active too.
        if (erroredServers.isEmpty() && erroredHandlerStatus.isEmpty())
        {
            // This branch is reached only with at least one server, so portNames ends with a comma
            // and deleteCharAt has a character to remove.
            return HealthRecord.newBuilder().setModule(LABEL).setSubSystem("syslog").setStatus(HealthRecord.HealthStatus.OK)
                    .setStatusMessage(String.format("Syslog server ports (%s) are open and active.", portNames.deleteCharAt(portNames.length()-1).toString())).setEventNotification(new SyslogInactivityEvent()).build();
        }

        // Every ERROR entry was paired with a line appended to errorText, so the text is non-empty
        // here and its trailing newline can be dropped. For example, one stale port plus one stale
        // handler on a different port gives "There are 2 syslog errors." followed by two lines.
        return HealthRecord.newBuilder().setModule(LABEL).setSubSystem("syslog").setStatus(HealthRecord.HealthStatus.ERROR)
                .setStatusMessage(String.format("There are %d syslog errors.\n%s", erroredServers.size() + erroredHandlerStatus.size(), errorText.deleteCharAt(errorText.length()-1))).setEventNotification(new SyslogInactivityEvent(erroredServers, erroredHandlerStatus)).build();
    }
}
