/*
 * Decides whether a log record is kept by testing its IP, login, domain and user agent against
 * exclusion predicates built from a line-based config file, and keeps those predicates current by
 * watching the file. Construction loads the file once, registers the file's parent directory with
 * a WatchService, and starts a virtual thread that schedules a delayed reload whenever this file
 * is modified. reload reads the lines, createPredicates builds one combined predicate per key
 * prefix and swaps all four fields, and filter reads those fields for every record. The
 * per-category exclusion counters are shared between filter and stop, which logs them and resets
 * them to zero.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

/**
 * Implementation to provide exclusion/exception of records that should not be imported.
 * 
 */
public class FileExcludeStage implements RecordSource {
    private static final String loggerName = "RecordExcluder";

    // Wildcard at the start or end signals a string .startsWith or .endsWith filter.
    // use of a '/' at the start defines a regex pattern.
    private Predicate<String> domainPredicate = ignored -> false;
    private Predicate<String> agentPredicate = ignored -> false;
    private Predicate<String> ipPredicate = ignored -> false;
    private Predicate<String> loginPredicate = ignored -> false;
    /**
     * Each counter holds the records rejected by its category since the last stop(). A record
     * rejected by an earlier category in filter is not counted in any later one.
     */
    private final AtomicLong ipExcludedCount = new AtomicLong();
    private final AtomicLong loginExcludedCount = new AtomicLong();
    private final AtomicLong agentExcludedCount = new AtomicLong();
    private final AtomicLong domainExcludedCount = new AtomicLong();

    private final Path configPath;
    private WatchService watchService;
    private Thread monitorThread;
    /**
     * Cleared by start() to end the watch loop. The loop checks it only after take() returns, so
     * the interrupt in start() is what actually wakes the blocked thread.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Create a file based record excluder.
     */
    public FileExcludeStage(Path configPath) {
        this.configPath = configPath;
        // The first load runs synchronously here, so the predicates are in place before the
        // constructor returns. A PatternSyntaxException from that load is not caught and escapes
        // the constructor.
        startWatching();
    }

    private void startWatching() {
        final String method = "initialize";
        reload();
        try {
            watchService = FileSystems.getDefault().newWatchService();
            // The directory is registered rather than the file, because a WatchService watches
            // directories. Events for every entry in the directory arrive here and are narrowed to
            // configPath further down.
            configPath.toAbsolutePath().getParent().register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
            monitorThread = Thread.startVirtualThread(() -> {
                final String threadName = loggerName + "::MonitorThread";
                try {
                    if (AppLogger.get().isInfoEnabled()) {
                        AppLogger.get().info(loggerName, threadName, String.format("Started monitoring %s for changes.", configPath));
                    }
                    // Reloads run on a separate executor so this loop keeps draining events while
                    // a reload waits out its delay.
                    ExecutorService executorService = Executors.newVirtualThreadPerTaskExecutor();
                    Future<?> reloadTask = null;
                    final Callable<Void> task = () -> {
                        // The one-second sleep lets a burst of modify events from a single save
                        // settle. New tasks are only submitted once the previous one is done, so
                        // several events within that second cause just one reload.
                        Thread.sleep(1000);
                        try {
                            reload();
                        }
                        catch (PatternSyntaxException patternException) {
                            if (AppLogger.get().isErrorEnabled()) {
                                AppLogger.get().error(loggerName, threadName, String.format("ERROR: Invalid pattern in record excluder data. %s", patternException));
                            }
                            AuditLog.getInstance().error(loggerName, AuditLog.Category.GENERAL, String.format("ERROR: Unable to load record excluders. %s", patternException));
                        }
                        return null;
                    };
                    while (running.get()) {
                        // wait for key to be signaled
                        final WatchKey key = watchService.take();
                        
                        for (WatchEvent<?> event : key.pollEvents()) {
                            if (AppLogger.get().isDebugEnabled()) {
                                AppLogger.get().debug(loggerName, threadName, String.format("Event triggered: %s", event));
                            }
                            WatchEvent.Kind<?> kind = event.kind();
        
                            if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                                Path entryName = (Path) event.context();
                                // The event context is the file name relative to the watched
                                // directory. Resolving it as a sibling of configPath gives a path
                                // in the same form as configPath, so equals holds only for this
                                // file: configPath conf/exclude.txt with context exclude.txt gives
                                // conf/exclude.txt.
                                Path reloadPath = configPath.resolveSibling(entryName);
                                if (configPath.equals(reloadPath)) {
                                    if (reloadTask == null || reloadTask.isDone()) {
                                        if (AppLogger.get().isInfoEnabled()) {
                                            AppLogger.get().info(loggerName, threadName, String.format("Submit task for reloading record exclude configuration %s", configPath));
                                        }
                                        reloadTask = executorService.submit(task);
                                    }
                                    else if (AppLogger.get().isInfoEnabled()) {
                                        AppLogger.get().info(loggerName, threadName, String.format("Reload task for exclude configuration already submitted."));
                                    }
                                }
                            }
                        }
                        // reset must be called before this key delivers further events. It returns
                        // false once the directory can no longer be watched, for example after it
                        // is deleted, and the thread then stops.
                        if (!key.reset()) {
                            if (AppLogger.get().isErrorEnabled()) {
                                AppLogger.get().error(loggerName, threadName, String.format("ERROR: Unable to reset key. Exiting"));
                            }
                            AuditLog.getInstance().error(loggerName, AuditLog.Category.GENERAL, String.format("ERROR: Unable to reset key. Exiting"));            
                            break;
                        }
                    }
                }
                catch (InterruptedException interruptedExceptione) {
                    if (AppLogger.get().isErrorEnabled()) {
                        AppLogger.get().error(loggerName, method, String.format("WARNING: Interrupted monitoring %s for changes. %s", configPath, interruptedExceptione));
                    }
                    AuditLog.getInstance().error(loggerName, AuditLog.Category.GENERAL, String.format("WARNING: Interrupted monitoring %s for changes. %s", configPath, interruptedExceptione));            
                }
                    // Reached after the loop ends by break, by running turning false, or by an
                    // interrupt.
                    if (AppLogger.get().isInfoEnabled()) {
                        AppLogger.get().info(loggerName, threadName, String.format("Stopped monitoring %s for changes.", configPath));
                    }
                });
        }
        catch ( IOException ioException ) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(loggerName, method, String.format("ERROR: Unable to read record excluder data. %s", ioException));
            }
            AuditLog.getInstance().error(loggerName, AuditLog.Category.GENERAL, String.format("ERROR: Unable to load record excluders. %s", ioException));            
        }
    }
    
    private void reload() {
        final String method = "reloadPredicates";
        try {
            // Reads the whole file as UTF-8. On an IOException the current predicates stay
            // unchanged.
            createPredicates(Files.readAllLines(configPath, StandardCharsets.UTF_8));
        }
        catch ( IOException ioException ) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(loggerName, method, String.format("ERROR: Unable to read record excluder data. %s", ioException));
            }
            AuditLog.getInstance().error(loggerName, AuditLog.Category.GENERAL, String.format("ERROR: Unable to load record excluders. %s", ioException));            
        }
    }

    private void createPredicates(List<String> configLines) {
        final Predicate<String> ip = buildPredicate("IP=", configLines);
        final Predicate<String> login = buildPredicate("LOGIN=", configLines);
        final Predicate<String> domain = buildPredicate("DOMAIN=", configLines);
        final Predicate<String> agent = buildPredicate("AGENT=", configLines);
        // stop() logs the counters gathered under the old predicates and zeroes them, so counts
        // start fresh for the new rule set.
        stop();
        ipPredicate = ip;
        loginPredicate = login;
        domainPredicate = domain;
        agentPredicate = agent;

        if (AppLogger.get().isInfoEnabled()) {
            // The number logged is the count of all lines in the file, including lines with
            // another prefix or no prefix.
            AppLogger.get().info(loggerName, "createPredicates", String.format("Created %d record exclusion predicates.", configLines.size()));
        }
    }

    private Predicate<String> buildPredicate(String keyPrefix, List<String> configLines) {
        List<Predicate<String>> preds = configLines.stream()
            .filter(l -> l.startsWith(keyPrefix))
            .map(l -> l.substring(keyPrefix.length()))
            .map(this::toPredicate)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
            
        if ( preds.isEmpty() ) {
            return (v) -> false;
        }
        
        Predicate<String> p = null;
        
        for ( Predicate<String> pred : preds) {
            if ( p == null ) {
                p = pred;
            }
            else {
                p = p.or(pred);
            }
        }
        
        return p;
    }

    /**
     * The first and last characters choose the rule type. A leading slash makes the rest a regex
     * that must match the whole value; stars at both ends mean contains, a leading star means
     * endsWith, and a trailing star means startsWith. Anything else is an exact match, and only
     * this exact form ignores case.
     */
    private Predicate<String> toPredicate(String pattern) {
        if (pattern == null || pattern.isBlank()) {
            return null;
        }
        if (pattern.charAt(0) == '/') {
            // Pattern.compile throws PatternSyntaxException for a bad regex, which aborts the
            // whole rebuild. A bare "/" compiles an empty regex that matches only an empty value.
            return Pattern.compile(pattern.substring(1)).asMatchPredicate();
        }
        else if (pattern.startsWith("*") && pattern.endsWith("*")) {
            // Math.max keeps the end index from dropping below the start for a lone star: "*"
            // gives substring(1,1), the empty string, which every non-null value contains, so that
            // rule excludes everything. "*abc*" gives "abc".
            final String test = pattern.substring(1, Math.max(1, pattern.length() - 1));
            return (v) -> v != null && v.contains(test);
        }
        else if (pattern.startsWith("*")) {
            final String test = pattern.substring(1);
            return (v) -> v != null && v.endsWith(test);
        }
        else if (pattern.endsWith("*")) {
            final String test = pattern.substring(0, pattern.length() - 1);
            return (v) -> v != null && v.startsWith(test);
        }
        else {
            // There is no null check here; filter only passes non-null values.
            return (v) -> v.equalsIgnoreCase(pattern);
        }
    }

    /**
     * Returns true to keep the record and false to exclude it. Categories are tested in the order
     * IP, login, domain, agent, and only the first matching category's counter is incremented. A
     * null field skips its test.
     */
    @Override
    public boolean filter( MetricLogRecord recordInfo) {
        final String ip = recordInfo.getUserInfo().getIp();
        final String login = recordInfo.getUserInfo().getUsername();
        final String domainHeader = recordInfo.getRequest().getDomain();
        final String agentHeader = recordInfo.getRequest().getUseragent();

        if (ip != null && ipPredicate.test(ip)) {
            ipExcludedCount.incrementAndGet();
            return false;
        }
        if (login != null && loginPredicate.test(login)) {
            loginExcludedCount.incrementAndGet();
            return false;
        }
        if (domainHeader != null && domainPredicate.test(domainHeader)) {
            domainExcludedCount.incrementAndGet();
            return false;
        }
        if (agentHeader != null && agentPredicate.test(agentHeader)) {
            agentExcludedCount.incrementAndGet();
            return false;
        }

        return true;
    }
    

    @Override
    public void start() {
        // Logs and resets the counters through stop(), then clears running and interrupts the
        // monitor thread, which ends the watch loop. The predicates keep their last values, so
        // filter still works afterwards. monitorThread is null if watch setup failed, which the
        // Optional absorbs.
        this.stop();
        running.set(false);
        Optional.ofNullable(monitorThread).ifPresent(Thread::interrupt);
    }

    @Override
    public void stop() {
        final String method = "flush";
        // The counters are logged only when info logging is on, but they are zeroed in every case.
        if (AppLogger.get().isInfoEnabled()) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Number of excluded IPs (").append(ipExcludedCount.get()).append(")\n");
            sb.append("Number of excluded Logins (").append(loginExcludedCount.get()).append(")\n");
            sb.append("Number of excluded Domains (").append(domainExcludedCount.get()).append(")\n");
            sb.append("Number of excluded Agents (").append(agentExcludedCount.get()).append(")\n");
            AppLogger.get().info(loggerName, method, sb.toString());
        }
        ipExcludedCount.set(0);
        loginExcludedCount.set(0);
        domainExcludedCount.set(0);
        agentExcludedCount.set(0);
    }
}
