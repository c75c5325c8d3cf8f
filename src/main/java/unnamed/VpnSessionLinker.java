/*
 * Links VPN connection records to login sessions by IP address. Login and IP-assignment records
 * open a session under their assigned IP, keyed by sessionKey, and logout records remove it. A
 * connection record whose IP has an open session gets that session id, goes through the optional
 * link handler and is passed to the delegate importer. A connection record for an IP without a
 * session is not forwarded.
 */
package unnamed;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import wc.reporter.parsers.records.vpn.VpnConnectionRecord;

public class VpnSessionLinker extends AbstractTypeRecordConsumer {

    private final VpnConnectionImporter delegate;
    private final Optional<RecordProcessor> linkHandler;
    /**
     * Maps an assigned IP to its session key; a later login or assignment for the same IP replaces
     * the earlier session.
     */
    private final Map<String, String> sessionIdsByIp = new HashMap<>();

    public VpnSessionLinker(VpnConnectionImporter delegate) {
        this(delegate, Optional.empty());
    }

    public VpnSessionLinker(VpnConnectionImporter delegate, Optional<RecordProcessor> linkHandler) {
        super(VpnRecord.class, VpnConnectionRecord.class);
        this.delegate = delegate;
        this.linkHandler = linkHandler;
    }

    /**
     * Flushes the delegate before the parent class closes.
     */
    @Override
    public void close() {
        delegate.flush();
        super.close();
    }

    /**
     * Builds '<yyyyMMddHHmmss time>_<assigned IP>_<username>', so the same user and IP seen at
     * another second give a different key.
     */
    public static String sessionKey(VpnRecord entry) {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        return String.format("%s_%s_%s", entry.getDatetime().format(dtf), entry.getAssignedIp(), entry.getUsername());
    }

    @Override
    public void accept(LogEntry recordEntry) {
        if (recordEntry instanceof VpnConnectionRecord) {
            VpnConnectionRecord vpnNetworkRecord = (VpnConnectionRecord) recordEntry;
            if (sessionIdsByIp.containsKey(vpnNetworkRecord.getIpAddress())) {
                vpnNetworkRecord.setSessionId(sessionIdsByIp.get(vpnNetworkRecord.getIpAddress()));
                linkHandler.ifPresent(h -> h.process(vpnNetworkRecord));
                delegate.accept(vpnNetworkRecord);
            }
        } else if (recordEntry instanceof VpnLoginRecord) {
            VpnLoginRecord vpnRecord = (VpnLoginRecord) recordEntry;

            // A login without an assigned IP opens no session.
            if (null != vpnRecord.getAssignedIp() && !"".equals(vpnRecord.getAssignedIp())) {
                if (sessionIdsByIp.containsKey(vpnRecord.getAssignedIp())) {
                    // an existing session for this IP is overwritten below
                }
                String key = sessionKey(vpnRecord);
                sessionIdsByIp.put(vpnRecord.getAssignedIp(), key);
            }
        } else if (recordEntry instanceof VpnIpAssignmentRecord) {
            VpnIpAssignmentRecord vpnRecord = (VpnIpAssignmentRecord) recordEntry;
            String key = sessionKey(vpnRecord);
            sessionIdsByIp.put(vpnRecord.getAssignedIp(), key);
        } else if (recordEntry instanceof VpnLogoutRecord) {
            VpnLogoutRecord vpnRecord = (VpnLogoutRecord) recordEntry;
            sessionIdsByIp.remove(vpnRecord.getAssignedIp());
        }
    }
}
