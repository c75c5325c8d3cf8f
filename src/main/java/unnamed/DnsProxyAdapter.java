/*
 * Runs a local DNS server when the enabled setting allows it, and remembers what it resolves. Each
 * record the server reports goes into recordEntry, which keeps the 50 newest entries for listing
 * and the latest address per host for lookup. The enabled flag lives in appliance settings under a
 * fixed key, and setEnabled starts or stops the server only when the flag actually changes.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import wc.cf.server.cfsCfgMaster;

public class DnsProxyAdapter implements FilterService {

    /**
     * Keeps only the last resolved target and address for one host name.
     */
    private class CacheEntry {
        private final String host;
        private final String target;
        private final String address;

        public CacheEntry(final String host, final String target, final String address) {
            this.host = host;
            this.target = target;
            this.address = address;
        }
    }

    private static final int queueCapacity = 50;
    private static final String proxyEnabledKey = "KVDNS_PROXY";
    /**
     * The listen port and the default forwarder come from system properties, read once when the
     * class loads. A non-numeric port value makes class initialization fail.
     */
    private static final Integer dnsPort;
    private static final String defaultForwarder;

    static {
        dnsPort = Integer.valueOf(System.getProperty("wc.dnsproxy.port", "53"));
        defaultForwarder = System.getProperty("wc.dnsproxy.forward.default", "8.8.8.8");
    }

    private final ApplianceSettings settings;
    /**
     * The ring buffer holds the newest queueCapacity records, while entriesByName keeps one entry
     * per host with no size limit.
     */
    private final RingBuffer<FilterEntry> recentRecords = new RingBuffer<>(queueCapacity);
    private final Map<String, CacheEntry> entriesByName = new ConcurrentHashMap<>();

    public DnsProxyAdapter(final ApplianceSettings settings) {
        this.settings = settings;
    }

    public void recordEntry(final FilterEntry filterEntry) {
        recentRecords.add(filterEntry);
        // A later record for the same host replaces the earlier map entry.
        entriesByName.put(filterEntry.getHost(), new CacheEntry(filterEntry.getHost(), filterEntry.getTarget(), filterEntry.getAddress()));
    }

    @Override
    public void start() {
        if (isEnabled()) {
            String addressForward = defaultForwarder;
            // When the product takes DNS from the network, the network's primary DNS server
            // replaces the configured forwarder. The upstream port is always 53, whatever the
            // listen port is.
            if (cfsCfgMaster.productInfo.isDnsFromNetwork()) {
                addressForward = NetworkManager.getInstance().getNetwork().dnsGet().primaryGet();
            }
            DnsServer.start(DnsServerBuilder.create()
                    .onRecord(this::recordEntry)
                    .listenPort(dnsPort)
                    .bindPort(dnsPort)
                    .upstream(addressForward, 53)
                    .address(cfsCfgMaster.productInfo.getDefaultCookieAuthDomain(), SocketConnection.getLocalIpAddress())
                    .blockManager(new DnsBlockManager(DeviceAddress.fourSerial))
                    .build());
        }
    }

    @Override
    public void stop() {
        DnsServer.stop();
    }

    /**
     * A missing setting is written back as true, so the proxy counts as enabled by default and the
     * setting exists afterwards.
     */
    @Override
    public boolean isEnabled() {
        String enabledStr = settings.getSetting(proxyEnabledKey);
        if (null == enabledStr) {
            settings.setValue(proxyEnabledKey, Boolean.TRUE.toString());
            enabledStr = Boolean.TRUE.toString();
        }
        return Boolean.parseBoolean(enabledStr);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // The old state is read before the new value is saved; otherwise the comparison would see
        // the new value and never start or stop the server.
        boolean currentState = isEnabled();
        settings.setValue(proxyEnabledKey, Boolean.toString(enabled));
        if (currentState && !enabled) {
            stop();
        } else if (!currentState && enabled) {
            start();
        }
    }

    @Override
    public List<FilterEntry> getRecentRecords() {
        // This is a read-only view of the live buffer, not a copy, so it reflects records added
        // later.
        return Collections.unmodifiableList(recentRecords);
    }

    @Override
    public Optional<String> lookup(final String host, final String recordType) {
        // Only the host name is used to find the entry; a host with no recorded entry gives an
        // empty Optional.
        final CacheEntry entry = entriesByName.get(host);
        if (null == entry) {
            return Optional.empty();
        } else {
            return Optional.of(entry.address);
        }
    }
}
