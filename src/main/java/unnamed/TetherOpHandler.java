/*
 * Moves bytes one way, from a source socket channel to a destination channel, through a 2048-byte
 * buffer. A selector calls handleOperation whenever the registered channel is ready. Each call
 * reads and writes in a loop until the source is empty, the destination stalls, or the stream
 * ends. It then registers for read on the source or write on the destination, or it completes the
 * future. A reentrant lock guards the running flag, completion and registration. interrupt stops
 * further reading, writes out what is still buffered and finishes, and onComplete runs after the
 * future completes.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

public class TetherOpHandler implements ChannelHandler2 {
  private static final String TAG = "TetherOpHandler";

  /**
   * Limits both the number of empty reads in a row and the number of stalled writes in a row.
   */
  private static final int MAX_RETRIES = 5;
  private static final int BUFFER_SIZE = 2048;

  private final ByteBuffer buffer;
  private final SocketChannel source;
  private final SocketChannel destination;
  private String name;

  private final SelectorRegistrar selector;
  /**
   * Reported through getInterestOps. It is 0 while handleOperation runs, and OP_READ or OP_WRITE
   * after register.
   */
  public int operation;

  private final CompletableFuture<Void> completion;
  private final ReentrantLock lock;
  private volatile boolean readEnabled;
  private volatile boolean running;
  private FutureTask<Void> onComplete;

  /**
   * bytesRead and bytesWritten are running totals; their difference is the data still held in the
   * buffer.
   */
  private int emptyReadCount = 0;
  private int writeRetries = 0;
  private int bytesRead = 0;
  private int bytesWritten = 0;
  private Function<Long, Boolean> timeoutCheck;
  private long lastActiveTime;

  public TetherOpHandler(
      SocketChannel source,
      SocketChannel destination,
      SelectorRegistrar selector,
      String name)
  {
    String tag = "TetherRunnable:" + name + ":";
    this.running = false;
    this.source = source;
    this.destination = destination;
    this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
    this.selector = selector;
    this.name = name;
    this.completion = new CompletableFuture<>();
    this.readEnabled = true;
    this.lock = new ReentrantLock();
    if(AppLogger.getInstance().isDebugEnabled()) {
      AppLogger.getInstance().debug("TetherOpHandler",
          tag, String.format("Created new tether handler for transferring from %s to %s",
              ChannelAddressFormatter.formatChannel(source), ChannelAddressFormatter.formatChannel(destination)));
    }
  }

  /**
   * The lock is reentrant, so handleOperation, register and completeTransfer can lock again on
   * this thread while interrupt holds it. Clearing onComplete means an interrupted transfer never
   * runs the callback, and unregistering both channels stops further selector calls.
   */
  public void interrupt() {
    String tag = "interrupt:" + getLabel() + ":";
    lock.lock();
    try {
      if (completion.isDone()) {
        if (AppLogger.getInstance().isDebugEnabled()) {
          AppLogger.getInstance().debug("TetherOpHandler",
              tag, String.format("Already done!"));
        }
        return;
      }

      this.readEnabled = false;
      onComplete = null;
      selector.unregister(this, source);
      selector.unregister(this, destination);
      if (AppLogger.getInstance().isDebugEnabled()) {
        AppLogger.getInstance().debug("TetherOpHandler",
            tag, String.format("Interrupted while registered!"));
      }
      // With readEnabled false, this call treats the source as ended and writes the leftover
      // bytes, then either completes or registers for write.
      handleOperation(SelectionKey.OP_READ, source);
    } finally {
      lock.unlock();
    }
  }

  /**
   * The lock is released before onComplete runs, so the callback never runs while holding it.
   */
  private void completeTransfer() {
    String tag = "completeTransfer:" + getLabel() + ":";
    try {
      lock.lock();
      running = false;
      if(AppLogger.getInstance().isDebugEnabled()) {
        AppLogger.getInstance().debug("TetherOpHandler",
            tag, String.format("Completing promise!"));
      }
      completion.complete(null);
    } finally {
      lock.unlock();
    }
    if (null != onComplete) {
      onComplete.run();
    }
  }

  /**
   * running is cleared first so that the next selector callback can enter handleOperation. A read
   * request made after an interrupt completes the transfer instead of registering.
   */
  private void register(int operation, SocketChannel channel) {
    String tag = "register:" + getLabel() + ":";
    lock.lock();
    try {
      running = false;
      if (!readEnabled && operation == SelectionKey.OP_READ) {
        if (AppLogger.getInstance().isDebugEnabled()) {
          AppLogger.getInstance().debug("TetherOpHandler",
              tag, String.format("Do not register for read, because interruption happened!"));
        }
        completeTransfer();
        return;
      }
      this.operation = operation;
      if(AppLogger.getInstance().isDebugEnabled()) {
        AppLogger.getInstance().debug("TetherOpHandler",
            tag, String.format("Registering %s for operation %d", ChannelAddressFormatter.formatChannel(channel), operation));
      }
      selector.register(this, channel);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void handleError(SelectorThread.ChannelError error) {
    String tag = "handleError:" + getLabel() + ":";
    logPeers();
    if(AppLogger.getInstance().isErrorEnabled()) {
      AppLogger.getInstance().error("TetherOpHandler",
          tag, String.format("Completing due to error %s", error));
    }
    completeTransfer();
  }

  private void logPeers() {
    SocketChannel channel;
    // A label containing "BrowserTo" takes the source as the peer; any other label takes the
    // destination.
    if (getLabel().contains("BrowserTo")) {
      channel = source;
    } else {
      channel = destination;
    }
    ConnectionStats.setLoggingInfo(channel.socket().getInetAddress().getHostAddress());
    ConnectionStats.setLocalPortFromSocket(channel.socket());
  }

  @Override
  public void handleOperation(int key, SelectableChannel channel)  {
    String tag = "handleOperation:" + getLabel() + ":";
    // This timestamp is the one isExpired compares against.
    lastActiveTime = System.currentTimeMillis();
    operation = 0;
    int read = 0;
    int written = 0;
    logPeers();

    try {
      lock.lock();
      // running blocks a second concurrent pass, and a completed future ends every later call.
      if (running || completion.isDone()) {
        if(AppLogger.getInstance().isDebugEnabled()) {
          AppLogger.getInstance().debug("TetherOpHandler",
              tag, String.format("Already running (%s) or done (%s), just exit!", Boolean.toString(running), Boolean.toString(completion.isDone())));
        }
        return;
      }
      running = true;
    } finally {
      lock.unlock();
    }

    while (true) {
      if(!readEnabled) {
        if (AppLogger.getInstance().isDebugEnabled()) {
          AppLogger.getInstance().debug("TetherOpHandler",
              tag, String.format("Not interested in reading"));
        }
        read = -1;
      } else {
        try {
          read = source.read(buffer);
          if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug("TetherOpHandler",
                tag, String.format("Read %d and added to %d.", read, bytesRead));
          }
        } catch (IOException ex) {
          if (AppLogger.getInstance().isErrorEnabled()) {
            AppLogger.getInstance().error("TetherOpHandler",
                tag, String.format("ERROR: Handled IOException while reading from (%s). %s",
                    ChannelAddressFormatter.formatChannel(source), ex));
          }
          read = -1;
        }
      }

      // End of stream or a read error stops reading for good. The transfer finishes only once
      // every byte read has been written.
      if (read == -1) {
        readEnabled = false;
        if (!needToWrite()) {
          completeTransfer();
          return;
        }
      } else if (read == 0 && !needToWrite()) {
        register(SelectionKey.OP_READ, source);
        if (emptyReadCount++ < MAX_RETRIES) {
          readEnabled = true;
        } else {
          readEnabled = false;
        }
        return;
      } else {
        emptyReadCount = 0;
        bytesRead += read;
      }

      if (!needToWrite()) {
        continue;
      }

      // flip switches the buffer from filling to draining. After a write, compact moves unsent
      // bytes to the front, while clear resets an emptied buffer.
      buffer.flip();
      // After more than MAX_RETRIES stalled writes in a row, the write counts as a failure and the
      // transfer ends.
      if(writeRetries > MAX_RETRIES) {
        written = -1;
      } else {
        try {
          written = destination.write(buffer);
        } catch (IOException ex) {
          if (AppLogger.getInstance().isErrorEnabled()) {
            AppLogger.getInstance().error("TetherOpHandler",
                tag, String.format("ERROR: Handled IOException while writing to (%s). %s",
                    ChannelAddressFormatter.formatChannel(destination), ex));
          }
          written = -1;
        }
      }
      if (AppLogger.getInstance().isDebugEnabled()) {
        AppLogger.getInstance().debug("TetherOpHandler",
            tag, String.format("Wrote %d and added to %d.", written, bytesWritten));
      }
      if (written == -1) {
        completeTransfer();
        return;
      } else if (written == 0 && (!readEnabled || read == 0)) {
        break;
      } else {
        writeRetries = 0;
        bytesWritten += written;
      }

      if(needToWrite()) {
        buffer.compact();
      } else {
        buffer.clear();
      }
    }

    // The buffer is still in drain mode from flip; compact keeps the unsent bytes and returns it
    // to fill mode. writeRetries goes back to 0 on any write that succeeds.
    buffer.compact();
    register(SelectionKey.OP_WRITE, destination);
    writeRetries++;
  }

  @Override
  public int getInterestOps() {
    return operation;
  }

  @Override
  public String getLabel() { return name; }

  @Override
  public boolean isExpired(long timeoutMillis) {
    // Both must hold: idle longer than timeoutMillis, and timeoutCheck agreeing. timeoutCheck must
    // be set before this is called.
    return (System.currentTimeMillis() - lastActiveTime > timeoutMillis) &&
        timeoutCheck.apply(timeoutMillis);
  }

  @Override
  public String getId() { return String.format("%s:%s", TAG, getLabel()); }

  private boolean needToWrite() {
    String tag = "needToWrite:" + getLabel() + ":";
    // Read 2048 and written 1500 leaves 548 bytes pending, so this returns true.
    boolean needToWrite = bytesRead != bytesWritten;
    if(AppLogger.getInstance().isDebugEnabled()) {
      AppLogger.getInstance().debug("TetherOpHandler",
          tag, String.format("(BR/BW) -> (%d/%d). Need to write(%s)",
              bytesRead, bytesWritten, Boolean.toString(needToWrite)));
    }

    return needToWrite;
  }

  public CompletableFuture<Void> getCompletion() {
    return completion;
  }

  /**
   * Runs once inside completeTransfer after the future completes, unless interrupt has cleared it.
   */
  public void setOnComplete(FutureTask<Void> onComplete) { this.onComplete = onComplete; }

  public void setTimeoutCheck(Function<Long, Boolean> timeoutCheck) {
    this.timeoutCheck = timeoutCheck;
  }
}
