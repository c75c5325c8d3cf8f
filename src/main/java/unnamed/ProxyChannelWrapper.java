/*
 * Wraps a SocketChannel as a ProxyChannel, forwarding every read and write to it while keeping the
 * last call's result and running totals for each direction. If the bandwidth monitor was enabled
 * at construction, positive byte counts in the directions set in flags are reported under the
 * wrapper's name: reads through recordSent and writes through recordReceived. An optional
 * BandwidthThrottle2 limits only the single-buffer read, by acquiring an allowance before reading.
 * The certificate, cipher and protocol accessors return null here, and handleChannelInterest and
 * passThrough hand back stored or given values.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

import wc.utils.logging.logging;

public class ProxyChannelWrapper implements ProxyChannel {
    private static final String loggerName = "proxyChannelWrapper";
    private final SocketChannel channel;
    private final String name;
    private final int flags;
    private BandwidthThrottle2 bandwidthCap = null;
    /**
     * Read once when the class loads, from the proxy configuration key throttle_sleep, defaulting
     * to 512 ms; it is the pause taken when the throttle grants no bytes.
     */
    private static final int throttleSleepMillis = ServiceLocator.getDataIntOr(null, ServiceLocator.DataScope.PROXY_CONFIG, "throttle_sleep", 512);
    /**
     * Bit masks for flags; FLAG_BOTH is 0x3, which enables reporting for both reads and writes.
     */
    public static final int FLAG_READ = 0x1, FLAG_WRITE = 0x2, FLAG_NONE = 0x0, FLAG_BOTH = FLAG_READ | FLAG_WRITE;
    public int channelInterest = 0;
    public int readTimeout = 0;
    public int lastRead = 0;
    public int lastWritten = 0;
    public long totalRead = 0;
    public long totalWritten = 0;

    /**
     * direction is kept only if the monitor is enabled now; otherwise flags is FLAG_NONE and this
     * wrapper never reports, even if monitoring is enabled later.
     */
    public ProxyChannelWrapper(SocketChannel channel, int direction, String name) {
        this.channel = channel;
        this.flags = BandwidthMonitor.getInstance().isEnabled() ? direction : FLAG_NONE;
        this.name = name;
    }
    /**
     * Shares the channel, name, flags and throttle of other, but the interest, timeout and all
     * counters start at zero.
     */
    public ProxyChannelWrapper(ProxyChannelWrapper other) {
        this.channel = other.channel;
        this.flags = other.flags;
        this.name = other.name;
        this.bandwidthCap = other.bandwidthCap;
    }
    public void setBandwidthCap(BandwidthThrottle2 throttle) {
        this.bandwidthCap = throttle;
    }
    @Override
    public int read(ByteBuffer dst) throws IOException {
        if (bandwidthCap != null) {
            // Example: with 8192 bytes remaining and 1024 acquired, the limit becomes position +
            // 1024, so the channel fills at most 1024 bytes; the narrowed limit stays on the
            // buffer after return.
            int sizeOfDst = dst.remaining();
            int acquired = bandwidthCap.acquireBytes(sizeOfDst);
            // With no allowance, pause and then return 0 without touching the channel, so callers
            // see a read of nothing.
            if (acquired == 0) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(loggerName, "read", "WARNING: Bandwidth cap (" + bandwidthCap.getLimit() + ") reached. Sleep (" + throttleSleepMillis + ")");
                }
                SystemUtils.sleepQuietly(throttleSleepMillis);
                return 0;
            } else if (acquired < sizeOfDst) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(loggerName, "read", "Minimize buffer capacity from(" + sizeOfDst + ") to (" + acquired + ").");
                }
                dst.limit(dst.position() + acquired);
            }
        }
        lastRead = channel.read(dst);
        recordRead(lastRead);
        return lastRead;
    }
    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }
    @Override
    public void close() throws IOException {
        channel.close();
    }
    @Override
    public int write(ByteBuffer src) throws IOException {
        lastWritten = channel.write(src);
        recordWrite(lastWritten);
        return lastWritten;
    }
    /**
     * The scatter and gather forms bypass the throttle; lastRead and lastWritten keep only the int
     * value of the long count.
     */
    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        Long read = channel.read(dsts, offset, length);
        recordRead(read);
        lastRead = read.intValue();
        return read;
    }
    @Override
    public long read(ByteBuffer[] dsts) throws IOException {
        Long read = channel.read(dsts);
        recordRead(read);
        lastRead = read.intValue();
        return read;
    }
    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        Long written = channel.write(srcs, offset, length);
        recordWrite(written);
        lastWritten = written.intValue();
        return written;
    }
    @Override
    public long write(ByteBuffer[] srcs) throws IOException {
        Long written = channel.write(srcs);
        recordWrite(written);
        lastWritten = written.intValue();
        return written;
    }

    /**
     * @return the underlying socket channel
     */
    public SocketChannel getChannel() {
        return channel;
    }
    public Socket getSocket() {
        return channel.socket();
    }
    private void recordRead(long in) {
        totalRead += in;
        // Only positive counts are reported, and only when FLAG_READ is set.
        if ((flags & FLAG_READ) > 0 && in > 0) {
            BandwidthMonitor.getInstance().recordSent(name, in);
        }
    }
    private void recordWrite(long out) {
        totalWritten += out;
        if ((flags & FLAG_WRITE) > 0 && out > 0) {
            BandwidthMonitor.getInstance().recordReceived(name, out);
        }
    }
    @Override
    public String toString() {
        // Object's identity string plus the cap's limit, or "no cap".
        return super.toString() + "[" + (bandwidthCap != null ? bandwidthCap.getLimit() : "no cap") + "]";
    }
    /**
     * @return the channelInterest
     */
    public int getChannelInterest() {
        return channelInterest;
    }

    /**
     * @param channelInterest the channelInterest to set
     */
    public void setChannelInterest(int channelInterest) {
        this.channelInterest = channelInterest;
    }

    /**
     * @return the readTimeout
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * @param readTimeout the readTimeout to set
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * mode is not used; the value set through setChannelInterest is returned.
     */
    public int handleChannelInterest(int mode) throws IOException {
        return channelInterest;
    }
    public Certificate getPeerCertificate() throws SSLPeerUnverifiedException {
        return null;
    }
    public Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        return null;
    }
    public String getCipherSuite() {
        return null;
    }
    public String getProtocolName() {
        return null;
    }
    public int passThrough(int size) {
        return size;
    }

    /**
     * @return the lastRead
     */
    public int getLastRead() {
        return lastRead;
    }

    /**
     * @return the lastWritten
     */
    public int getLastWritten() {
        return lastWritten;
    }

    /**
     * @return the totalRead
     */
    public long getTotalRead() {
        return totalRead;
    }

    /**
     * @return the totalWritten
     */
    public long getTotalWritten() {
        return totalWritten;
    }
    /**
     * Clears only the totals; lastRead and lastWritten keep their last values.
     */
    public void resetCounters() {
        totalRead = 0;
        totalWritten = 0;
    }
}
