/*
 * A ChannelHandler2 that ignores every operation, asks for no interest ops and reports itself
 * expired for any grace interval. Its error, id and label methods throw
 * UnsupportedOperationException.
 */
package unnamed;

import java.nio.channels.SelectableChannel;

public class NoOpHandler implements ChannelHandler2 {
    private static String TAG = "NoOpHandlerOp";

    @Override
    public void handleError(SelectorThread.ChannelError error) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void handleOperation(int op, SelectableChannel chan) {
    }

    @Override
    public int getInterestOps() {
        // Zero means no operations of interest.
        return 0;
    }

    @Override
    public String getId() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isExpired(long gracefulShutdownInterval) {
        return true;
    }

    @Override
    public String getLabel() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
