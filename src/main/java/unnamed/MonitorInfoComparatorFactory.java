package unnamed;

import java.util.Comparator;

/**
 * The order of authentication monitor entries for a {@link MonitorInfoSort}: by id, ip, url,
 * useragent, inittime, lasttime, count or reason; an unknown or empty field sorts by id.
 */
public final class MonitorInfoComparatorFactory {

    private MonitorInfoComparatorFactory() {
    }

    public static Comparator<AuthenticationMonitorInfo> forSortOptions(MonitorInfoSort sort) {
        Comparator<AuthenticationMonitorInfo> comparator;
        switch (sort.getField() == null ? "" : sort.getField().toLowerCase()) {
            case "ip":
                comparator = Comparator.comparing(AuthenticationMonitorInfo::getIp, Comparator.nullsFirst(Comparator.naturalOrder()));
                break;
            case "url":
                comparator = Comparator.comparing(AuthenticationMonitorInfo::getUrl, Comparator.nullsFirst(Comparator.naturalOrder()));
                break;
            case "useragent":
                comparator = Comparator.comparing(AuthenticationMonitorInfo::getUserAgent, Comparator.nullsFirst(Comparator.naturalOrder()));
                break;
            case "inittime":
                comparator = Comparator.comparing(AuthenticationMonitorInfo::getCreatedAt);
                break;
            case "lasttime":
                comparator = Comparator.comparing(AuthenticationMonitorInfo::getLastSeen);
                break;
            case "count":
                comparator = Comparator.comparingLong(AuthenticationMonitorInfo::getHits);
                break;
            case "reason":
                comparator = Comparator.comparing(info -> info.getReason().toString());
                break;
            default:
                comparator = Comparator.comparingInt(AuthenticationMonitorInfo::getId);
        }
        return sort.isDescending() ? comparator.reversed() : comparator;
    }
}
