package unnamed;

/**
 * Accessor pair for the bandwidth usage, kept as one StatsHolder.
 */
public interface ProxyTargetHolder {
    
    StatsHolder getBandwidthUsage();
    void setBandwidthUsage(StatsHolder stats);
    
}
