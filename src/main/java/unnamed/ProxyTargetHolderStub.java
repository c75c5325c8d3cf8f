/*
 * Holder for bandwidth statistics whose getter and setter both throw
 * UnsupportedOperationException, so nothing can be read or stored through it.
 */
package unnamed;

public class ProxyTargetHolderStub implements ProxyTargetHolder {

    @Override
    public StatsHolder getBandwidthUsage() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBandwidthUsage(StatsHolder holder) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
