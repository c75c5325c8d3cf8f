package unnamed;

/**
 * Accessor pair for a single StatsHolder kept as the target configuration.
 */
public interface ProxyTargetHolder {
    
    StatsHolder getTargetConfig();
    void setTargetConfig(StatsHolder proxyRule);
    
}
