package unnamed;

/**
 * Both accessors always throw UnsupportedOperationException.
 */
public class ProxyTargetHolderStub implements ProxyTargetHolder {

    @Override
    public StatsHolder getTargetConfig() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTargetConfig(StatsHolder holder) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
