/*
 * Consumes VPN sessions and accepts updates to the optional metric server configuration.
 */
package unnamed;

import java.util.Optional;
import java.util.function.Consumer;

import wc.reporter.parsers.records.consumers.vpn.VpnSession;

public interface VpnSessionImporter extends Consumer<VpnSession>{

	void updateConfig(Optional<MetricServerConfiguration> config);

}
