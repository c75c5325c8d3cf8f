/*
 * Callback contract for FTP client events: observing changes, connect and close, each command
 * sent, each reply received, and transfer start and end counts.
 */
package unnamed;

import java.util.EventListener;

public interface FtpListener extends EventListener {
    void onObservingChanged(boolean observing);
    void onConnected();
    void onClosed();
    void onCommandSent(String command);
    void onReplyReceived(FtpReply reply);
    void onTransferStart(int listLength);
    void onTransferEnd(int remainingFiles);
} // interface FtpListener
