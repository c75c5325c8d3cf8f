/*
 * Runs a background thread that launches an external packet reader process, connects to it on
 * local port 7991, and stores each comma-separated mapping line it receives in PacketMapCache.
 * Whenever the stream ends or the connection fails, the outer loop launches the process again and
 * reconnects, until requestShutdown sets the volatile flag that both loops check.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

public final class PacketReaderListenerThread extends Thread {

    private static final String TAG = "packetReaderListenerThread";
    /**
     * Volatile so that a write made by requestShutdown on another thread is seen by the loops in
     * run.
     */
    private volatile boolean shutdownRequested;
    private String command;

    /**
     * command stays null when neither kernel version prefix matches and no packetreader command is
     * configured; startPacketReaderProcess then catches the NullPointerException from exec and
     * reports a system error.
     */
    public PacketReaderListenerThread() {
        this.command = null;
        if (PlatformUtil.getKernelVersion().startsWith("2.6.29.4")) {
            command = "/product/Acme/WebFilter/acme/webfilter/appliance/fc11/PacketReader";
        } else if (PlatformUtil.getKernelVersion().startsWith("2.6.35.6-45")) {
            command = "/product/Acme/WebFilter/acme/webfilter/appliance/fedora14/PacketReader";
        } else if (null != SystemCommands.getInstance().get("packetreader")) {
            command = SystemCommands.getInstance().get("packetreader");
        }
    }

    @Override
    public void run() {

        String methodName = "run";

        final long CONST_5_MINUTES_AS_MILLIS = 5 * (60 * 1000); // minutes * (seconds_per_minute * millis_per_second)

        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(TAG, methodName, String.format("Starting packetReaderListenerThread..."));
        }

        String processId = StringUtils.getTokenAt(Thread.currentThread().getName(), "-", 2);
        // Renames the thread to packetreader- followed by a token taken from its current name.
        Thread.currentThread().setName("packetreader-" + processId);

        // The outer loop runs until shutdown is requested. Each pass starts the reader process again, waits 10 seconds,
        // then reads until the stream ends or an error occurs.
        do {
            startPacketReaderProcess();

            /* Wait on the PacketReader to start */
            SystemUtils.sleep(10000);

            // Connection failures, such as the process not yet listening, fall to the catch blocks
            // below, after which the outer loop starts the process again.
            try (Socket socket = new Socket("127.0.0.1", 7991)) {
                InputStreamReader inputStreamReader = new InputStreamReader(socket.getInputStream());
                BufferedReader buffer = new BufferedReader(inputStreamReader);
                if (logging.getInstance().pmedReady()) {
                    logging.getInstance().perr(TAG, methodName, String.format("packetReaderListenerThread Shutdown is " + shutdownRequested));
                }

                while (!shutdownRequested) {

                    final String line = buffer.readLine();

                    // A null line means the process closed the connection; the else branch waits
                    // five minutes and leaves the inner loop, the socket is closed, and the outer
                    // loop relaunches the process.
                    if (null != line) {
                        final String[] parts = line.split(",");

                        // Lines with fewer than three fields are skipped; fields after the third
                        // are ignored.
                        if (parts.length < 3) {
                            continue;
                        }

                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(TAG, methodName, "Found Mapping: " + parts[0] + ":" + parts[1] + " -> " + parts[2]);
                        }

                        PacketMapCache.getInstance().store(parts[0], IntParser.parse(-1, parts[1]), parts[2]);
                    } else {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(TAG, methodName, "ERROR:the PacketReader is not running. Attempt to restart in 5 minutes.");
                        }
                        /*
                         * We'll try restarting the process in 5 minutes
                         */
                        SystemUtils.sleep(300000L);
                        break;
                    }
                }
            } catch (SocketException e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(TAG, methodName, "Error Occured During Communication with Packet Reader");
                }
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(TAG, methodName, e);
                }

            } catch (Exception e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(TAG, methodName, "Error Occured During Communication with Packet Reader");
                }
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(TAG, methodName, e);
                }
            }
        } while (!shutdownRequested);

    }

    private void startPacketReaderProcess() {

        String methodName = "startPacketReaderProcess";

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(TAG, methodName, "This is an Appliance, Startup the Packet Reader Process");
            logging.getInstance().pmin(TAG, methodName, String.format("Executing command: %s", command));
        }

        try {

            // The process is started and not waited on; its output is never read here.
            Runtime.getRuntime().exec(command);
        } catch (IOException | NullPointerException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(TAG, methodName, String.format("ERROR: Could not execute command (%s) because of (%s)", command, ex.toString()));
            }
            loggingEvent.systemError("Unable to start the PacketReader");
        }
    }

    /**
     * Takes effect when a loop next tests the flag, that is, after the current line, sleep or
     * connection attempt finishes.
     */
    public void requestShutdown() {
        // Ends the current read loop and the outer restart loop.
        this.shutdownRequested = true;
    }
}
