/*
 * Builds bypass configurations from two list files opened through the file handler: one of user
 * agents and one of domains. Each line matching the add="..." pattern yields one LIST-reason
 * configuration with a wildcard on the other side, and both lists are merged into one set. A
 * failure on either file is logged and the other file is still read; writeConfigs only throws
 * UnsupportedOperationException.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wc.utils.war.warFileHandler;

public class BypassListStorage implements BypassConfigStore {
    private static final String loggerName = "BypassConfigListStorage";
    private final warFileHandler fileHandler;
    private final String listPath;
    private final String domainListPath;
    private final Pattern addPattern;
    public BypassListStorage(warFileHandler fileHandler, String listPath, String domainListPath) {
        this.fileHandler = fileHandler;
        this.listPath = listPath;
        this.domainListPath = domainListPath;
        // The whole line must match. The first .* is greedy, so capture starts after the last
        // add=" on the line and runs to the last quote; for example, <x add="agent"/> gives agent.
        this.addPattern = Pattern.compile(".*add=\"(.*)\".*");
    }
    @Override
    public void writeConfigs(Collection<BypassConfig> configs) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    /**
     * Lines without a match, such as lines with no add attribute, give empty and are ignored by
     * readConfigs.
     */
    private Optional<String> parseLine(String line) {
        Matcher m = this.addPattern.matcher(line);
        if (m.matches()) {
            return Optional.of(m.group(1));
        } else {
            return Optional.empty();
        }
    }
    @Override
    public Collection<BypassConfig> readConfigs() throws IOException {
        String methodName = "retrieveBypassEntries";
        Set<BypassConfig> entries = new HashSet<>();
        // Each user-agent value becomes url "*" plus that agent, so it applies to every URL.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(this.fileHandler.openInputStream(this.listPath)))) {
            String line;
            while ((line = br.readLine()) != null) {
                Optional<String> item = parseLine(line);
                if (item.isPresent()) {
                    entries.add(new BypassConfig("*", item.get(), BypassConfig.BypassReason.LIST));
                }
            }
        } catch (IOException ex) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(loggerName, methodName, String.format("ERROR: Unable to parse user agents from list file %s. %s", listPath, ex));
            }
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(this.fileHandler.openInputStream(this.domainListPath)))) {
            String line;
            while ((line = br.readLine()) != null) {
                Optional<String> item = parseLine(line);
                if (item.isPresent()) {
                    // Lines carrying the placeholder text, in any letter case, are skipped.
                    if (!"add bypassed domain here".equalsIgnoreCase(item.get())) {
                        // Each domain becomes that url plus user agent "*", matching any agent.
                        entries.add(new BypassConfig(item.get(), "*", BypassConfig.BypassReason.LIST));
                    }
                }
            }
        } catch (IOException ex) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(loggerName, methodName, String.format("ERROR: Unable to parse domains from list file %s. %s", domainListPath, ex));
            }
        }
        // Returned as a set, so entries that BypassConfig considers equal appear once.
        return entries;
    }
}
