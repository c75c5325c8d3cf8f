/*
 * Consumes VPN connection records and adds operations to update the metric server configuration
 * and to flush.
 */
package unnamed;

import java.util.Optional;
import java.util.function.Consumer;

import wc.reporter.parsers.records.vpn.VpnConnectionRecord;

public interface VpnConnectionImporter extends Consumer<VpnConnectionRecord> {

	void updateConfig(Optional<MetricServerConfiguration> config);

	void flush();

}
