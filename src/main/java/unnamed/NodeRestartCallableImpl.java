/*
 * Restarts one or more named nodes by extracting a bundled Expect script to the utilities
 * directory, making it executable and running it once per node in parallel. Each run gets the node
 * name, a fixed literal and a payload that is RSA-decrypted with the public key of the certificate
 * authority's certificate. A separate thread reads each script's merged output line by line and
 * forwards it to both loggers. Each node yields one UpgradeResult that records success or the
 * failure message. The finished flag is set once call returns or throws.
 */
package unnamed;

import com.google.common.io.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import wc.utils.utilProductPaths;

/*****************************************************************************************
 * Callable which restarts metric server nodes by running an Expect script for each node.
 * 
 */
public class NodeRestartCallableImpl implements Callable<Collection<UpgradeResult>> {
    private static final String NAME_TAG                            = "NodeRestartCallableImpl";

    /**
     * Filled only by the constructors, and duplicates are kept, so a name given twice is restarted
     * twice.
     */
    private final List<String> nodeNames                            = new ArrayList<>();
    /**
     * Set in the finally block of call, so it turns true even when extracting the script throws.
     * It is never reset.
     */
    private boolean finished                                        = false;

    // Encrypted argument passed to the restart script
    private static final String ENCRYPTED_BLOB                      =
        "ANmHjIQrTRXkIXjLlQSSdi1sKWwj1R+Hm+LlsNr6wjA6TadrfUOtuR+tb8rlBnWBcsgPJ/pTLQ1G6SKpyJVEyEGbBVgcR3YrWQJ65k/aGK3g5L4xWX5ootqMyR87qWouueYWXO1sVZHhwwWF0e8mIhGIJK3Vx+9YdDN1DqFpbuQTWdmGnIMjaT3YlnBD+mScuYH3ahl0gen6m078yMX8HsK/OqIxVroSDsCZ80+/9pwQQX0apg0QrabQ0mAMUc9NCzGeZ7S1SooZmJhCNJ1Gdqd84rFGWNs/eWSjWkidTqe1iL9CYqLQJFyEw3udV6BrON25jn1DOpSA8qbz88e8QR6GWTUG8YVv3h1lavzr2+m9cVON8fqBNAUEMa9VnVIXVvxxtSgw4Yh7eqk0bIypnFDEvWhVYDfoyiE2W96EcAGlIIstwYJr44lFV+VnDHBbRdWXsDiKFa6on2sfCTOwFUszVRRK1nmvnBo7WIn5PlQVTsGHK4dJyNVNqUC6eDCUmNsdL/RVtrqSwnr2H7azByS44LiE0gkPSCApURVRTZxDh9NviXMZ0XHuIiVlzKuJU9wv8gtW7QNp4LykfsEf1SPsOYFVP8ZTEvmUj/lu+U9Wlex8r3HLMm55oOpcTV+YdFqI2Jcl0r33XybYCY4iMRdb9B1cVmCgIqrfAKyolHeiTDyttcKAOrYTQj8SO9z0rtK1BWbSRXuEAK2XydYlDRJrxlL7hdhYfXOBWyz0Rq2P2tvhEwvPQJUdXltL/PRWA5SMwVCKCVCJ5oULAnH2iSBISBZsXbWCYrz0zq5XV/tBWd5iTvBQJim2nKKZ9mY6jiNPF9dlgSwF0thDndHVUPPUVWtOnH1sbmX+m0UTVV2G0PuqDFrKOSYj7VOyUbFvQqQT+nsDHdAUCAHqDWm3dYQ8NJwMi3k9jcbfWQY9saQlAh9N/tqaEcTgoZa+LjKklG3zkXuwLxripNhSpF2SylNOFCcxg08bgsqVAGa7w+0HrS3G2biaMwg+5gopEbBdt9DuJtQIO+65C9XQjAC+Gpo6T6YVKEGTA/DseoMGNePWTlpq/SfvnUUMGKf1aDG9MHK5VXtsL8/l9H+EqXaKod4zjllPTxoYU/+w0MJwdOJrPiJBOV0YveAG7NIajSgK2cY/+IE6Rdr1RJLFOY2n1P6wIPKAqMM6yrRH4KcLIICZ9g3JS0j1z1+tpXQhO5G5o1H5RaeHQaHHPGH1y+hs1AqeAi7zOTcXQgT/EZbD7wqGlUzwSbIZlKjdPIpBdyRIgJ3uloGsZiFVSLzaqs5B2dfujav08gb+QXwXoX8xVfV2MGxouXLuFYSJnhnKc894ADl6itV5rKCneX+pKDiTAA==";
    /**
     * Classpath location of the script inside the application. RESTART_SCRIPT_PATH below is where
     * it is written on disk.
     */
    private static final String RESTART_SCRIPT_RESOURCE             = "/scripts/metric/restart.exp";
    private static final Path RESTART_SCRIPT_PATH                   = Paths.get(utilProductPaths.getUtilsDirectory(), "scripts", "restart.exp");

    /**
     * Constructor.
     * 
     * @param nodeName  Name of the node to perform the restart
     */
    public NodeRestartCallableImpl(String nodeName) {
        this.nodeNames.add(nodeName);
    }

    /**
     * Constructor.
     * 
     * @param nodeNames Names of the node to perform the restart
     */
    public NodeRestartCallableImpl(Collection<String> nodeNames) {
        this.nodeNames.addAll(nodeNames);
    }

    /********************************************************************************
     * 
     * Scratch thread for reading expect output
     * 
     */
    private static class StreamLineReader implements Runnable {
        private final InputStream stream;
        private final Consumer<String> lineConsumer;

        /**
         * Constructor.
         * 
         * @param stream        Output stream to monitor from the expect script
         * @param lineConsumer  Action to perform upon each line of output
         */
        public StreamLineReader(InputStream stream, Consumer<String> lineConsumer) {
            this.stream = stream;
            this.lineConsumer = lineConsumer;
        }

        @Override
        public void run() {
            // Runs until the process closes its output. Reading on its own thread keeps the child
            // from stalling on a full output pipe while call blocks in waitFor.
            new BufferedReader(new InputStreamReader(this.stream)).lines().forEach(this.lineConsumer);
        }
    }

    /**
     * Each node's thread calls this separately and builds its own Cipher instance. The decrypted
     * bytes become a String in the platform default charset.
     */
    private String decryptPayload() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        final PublicKey target = CertificateAuthority.getInstance().getCertificateAuthorityCertificate().getPublicKey();
        final var cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, target);

        final var cipherText = Base64.getDecoder().decode(ENCRYPTED_BLOB);
        final var plainText = cipher.doFinal(cipherText);

        return new String(plainText);
    }

    /**
     * Static and synchronized so that concurrent calls in the same JVM don't interleave the delete
     * and the write. The old file must be deleted first because CREATE_NEW fails if the file
     * exists. "rwxrwxr-x" lets owner and group write and execute, and others read and execute.
     * Setting POSIX permissions throws UnsupportedOperationException on file systems without POSIX
     * attributes.
     */
    private static synchronized void extractRestartScript() throws IOException {
        final URL resource = Resources.getResource(NodeRestartCallableImpl.class, RESTART_SCRIPT_RESOURCE);

        Files.deleteIfExists(RESTART_SCRIPT_PATH);
        Files.createDirectories(RESTART_SCRIPT_PATH.getParent());
        Files.write(RESTART_SCRIPT_PATH, Resources.toByteArray(resource), StandardOpenOption.CREATE_NEW);
        final Set<?> perm = PosixFilePermissions.fromString("rwxrwxr-x");
        Files.setPosixFilePermissions(RESTART_SCRIPT_PATH, PosixFilePermissions.fromString("rwxrwxr-x"));
    }

    /**
     * Restart each of the provided nodes
     * 
     * @return  Result of each restart attempt
     */
    @Override
    public Collection<UpgradeResult> call() throws Exception {
        final var methodName = "call";
        // nodes are restarted in parallel, so the result list must be thread safe
        final var results = Collections.synchronizedList(new ArrayList<UpgradeResult>());

        try {
            // Failures here aren't caught, so call throws without producing any results, and
            // finished is still set.
            extractRestartScript();

            // Exceptions are caught per node inside the lambda, so one failing restart does not
            // stop the others. Results are added in completion order, not input order.
            nodeNames.parallelStream().forEach(node -> {
                ErrorReporter.getInstance().log("MetricServices", ErrorReporter.LogLevel.INFO, String.format("Restarting %s", node));

                try {
                    // The script receives, in order: the node name, the literal "cyfin" and the
                    // decrypted payload.
                    final var restart = new ProcessBuilder(RESTART_SCRIPT_PATH.toString(), node, "cyfin", decryptPayload());

                    // Merging stderr into stdout lets the single reader thread consume and log
                    // both streams.
                    restart.redirectErrorStream(true);
                    final var process = restart.start();
                    
                    final Runnable commandOutputReader = new StreamLineReader(process.getInputStream(), out -> {
                        ErrorReporter.getInstance().log("MetricServices", ErrorReporter.LogLevel.INFO, "----------------> " + out);

                        if (AppLogger.getInstance().isInfoEnabled()) {
                            AppLogger.getInstance().info(NAME_TAG, methodName, "----------------> " + out);
                        }
                    });

                    final Future<?> cmdOutput = Executors.newSingleThreadExecutor()
                        .submit(commandOutputReader);

                    final var error = process.waitFor();
                    // Waiting for the reader ensures all output for this node is logged before the
                    // result is recorded. An exception in the reader surfaces as
                    // ExecutionException and marks the node as failed below.
                    cmdOutput.get(); // wait until everything is consumed
                    // A nonzero exit code, for example 1, becomes an IOException with the message
                    // "Restart script exited with code 1". It is caught below, so the node is
                    // recorded as failed with that text.
                    if (error != 0) {
                        throw new IOException(String.format("Restart script exited with code %d", error));
                    }

                    results.add(new UpgradeResult(node, true, null));
                } catch (Exception e) {
                    final var msg = String.format("ERROR: Unable to perform restart! %s", e);
                    ErrorReporter.getInstance().report("MetricServices", ErrorReporter.LogLevel.INFO, msg);

                    if (AppLogger.getInstance().isErrorEnabled()) {
                        AppLogger.getInstance().error(NAME_TAG, methodName, msg);
                        AppLogger.getInstance().stackTrace(NAME_TAG, methodName, e);
                    }

                    // The message embeds the exception's toString, so the caller sees the cause
                    // without reading the logs.
                    results.add(new UpgradeResult(node, false, msg));
                }
            });
        } finally {
            this.finished = true;
        }

        return results;
    }

    public boolean isFinished() {
        return this.finished;
    }

}
