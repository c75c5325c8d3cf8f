/*
 * Holds one relay's inbound and outbound ports, with direction and enabled flags. The create
 * factory derives the other port from the given one using a fixed gap of 1000, and always returns
 * a disabled config.
 */
package unnamed;

public class RelayPortConfig {

    public static RelayPortConfig create(boolean outbound, int port) {
        RelayPortConfig config = new RelayPortConfig();
        
        config.outbound = !outbound;
        // The port pair always differs by 1000: create(true, 9000) gives inbound 8000 and outbound
        // 9000, and create(false, 8000) gives the same pair.
        config.inboundPort = (outbound) ? port - 1000 : port;
        
        config.inbound = outbound;
        config.outboundPort = (outbound) ? port : port + 1000;
        
        config.enabled = false;
        
        return config;
    }
    
    private boolean outbound = false;
    
    private boolean inbound = false;
    
    /**
     * The defaults 7999 and 8999 keep the same 1000 gap.
     */
    private int inboundPort=7999;
    
    private int outboundPort=8999;
    
    private boolean enabled = false;

    public void setOutbound(boolean outbound) {
        this.outbound = outbound;
    }

    public boolean isOutbound() {
        return outbound;
    }
    
    public void setInbound(boolean inbound) {
        this.inbound = inbound;
    }
    
    public boolean isInbound() {
        return this.inbound;
    }

    public void setInboundPort(int inboundPort) {
        this.inboundPort = inboundPort;
    }

    public int getInboundPort() {
        return inboundPort;
    }

    public void setOutboundPort(int outboundPort) {
        this.outboundPort = outboundPort;
    }

    public int getOutboundPort() {
        return outboundPort;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
