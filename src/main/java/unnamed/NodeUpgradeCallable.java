/*
 * Upgrades metric nodes whose reported version is older than a target version, optionally limited
 * to one node id. call fetches node versions through NodeVersionCallable and keeps those that
 * isUpgradeRequired accepts. It writes a bundled expect script to disk, runs that script once per
 * node in parallel and gathers one UpgradeResult per node. Each script run gets the node address,
 * a fixed user name and text decrypted from an embedded payload with the certificate authority's
 * public key, and its output is streamed into both logs. A failure on one node becomes a failed
 * result; a failure to list versions returns whatever results exist, and finished is set either
 * way.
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
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import wc.utils.utilProductPaths;

/**
 * Upgrade metric nodes if needed.
 */
public class NodeUpgradeCallable implements Callable<Collection<UpgradeResult>> {
    private static final String LOGGER_NAME = "NodeUpgradeCallableImpl";
    private final String targetVersion;
    /**
     * A null filter matches every node; otherwise a node is kept when its id equals the filter,
     * ignoring case.
     */
    private final String nodeFilter;
    /**
     * Set in the finally block of call, so it becomes true after success and after a caught
     * failure alike.
     */
    private boolean finished = false;
    /**
     * Base64 text that decryptPayload decodes and decrypts for each node; the plaintext is passed
     * to the script as its last argument.
     */
    private static final String encryptedPayload = "ANmHjIQrTRXkIXjLlQSSdi1sKWwj1R+Hm+LlsNr6wjA6TadrfUOtuR+tb8rlBnWBcsgPJ/pTLQ1G6SKpyJVEyEGbBVgcR3YrWQJ65k/aGK3g5L4xWX5ootqMyR87qWouueYWXO1sVZHhwwWF0e8mIhGIJK3Vx+9YdDN1DqFpbuQTWdmGnIMjaT3YlnBD+mScuYH3ahl0gen6m078yMX8HsK/OqIxVroSDsCZ80+/9pwQQX0apg0QrabQ0mAMUc9NCzGeZ7S1SooZmJhCNJ1Gdqd84rFGWNs/eWSjWkidTqe1iL9CYqLQJFyEw3udV6BrON25jn1DOpSA8qbz88e8QR6GWTUG8YVv3h1lavzr2+m9cVON8fqBNAUEMa9VnVIXVvxxtSgw4Yh7eqk0bIypnFDEvWhVYDfoyiE2W96EcAGlIIstwYJr44lFV+VnDHBbRdWXsDiKFa6on2sfCTOwFUszVRRK1nmvnBo7WIn5PlQVTsGHK4dJyNVNqUC6eDCUmNsdL/RVtrqSwnr2H7azByS44LiE0gkPSCApURVRTZxDh9NviXMZ0XHuIiVlzKuJU9wv8gtW7QNp4LykfsEf1SPsOYFVP8ZTEvmUj/lu+U9Wlex8r3HLMm55oOpcTV+YdFqI2Jcl0r33XybYCY4iMRdb9B1cVmCgIqrfAKyolHeiTDyttcKAOrYTQj8SO9z0rtK1BWbSRXuEAK2XydYlDRJrxlL7hdhYfXOBWyz0Rq2P2tvhEwvPQJUdXltL/PRWA5SMwVCKCVCJ5oULAnH2iSBISBZsXbWCYrz0zq5XV/tBWd5iTvBQJim2nKKZ9mY6jiNPF9dlgSwF0thDndHVUPPUVWtOnH1sbmX+m0UTVV2G0PuqDFrKOSYj7VOyUbFvQqQT+nsDHdAUCAHqDWm3dYQ8NJwMi3k9jcbfWQY9saQlAh9N/tqaEcTgoZa+LjKklG3zkXuwLxripNhSpF2SylNOFCcxg08bgsqVAGa7w+0HrS3G2biaMwg+5gopEbBdt9DuJtQIO+65C9XQjAC+Gpo6T6YVKEGTA/DseoMGNePWTlpq/SfvnUUMGKf1aDG9MHK5VXtsL8/l9H+EqXaKod4zjllPTxoYU/+w0MJwdOJrPiJBOV0YveAG7NIajSgK2cY/+IE6Rdr1RJLFOY2n1P6wIPKAqMM6yrRH4KcLIICZ9g3JS0j1z1+tpXQhO5G5o1H5RaeHQaHHPGH1y+hs1AqeAi7zOTcXQgT/EZbD7wqGlUzwSbIZlKjdPIpBdyRIgJ3uloGsZiFVSLzaqs5B2dfujav08gb+QXwXoX8xVfV2MGxouXLuFYSJnhnKc894ADl6itV5rKCneX+pKDiTAA==";
    /**
     * Classpath location of the script that is copied to scriptPath before any upgrade runs.
     */
    private static final String scriptResourcePath = "/scripts/metric/upgrade.exp";
    /**
     * Resolved once when the class loads, under the utilities directory that utilProductPaths
     * returns.
     */
    private static final Path scriptPath = Paths.get(utilProductPaths.getUtilsDirectory(), "scripts", "upgrade.exp");
    
    /**
     * @param targetVersion the version to upgrade to.
     * @param nodeFilter the node to upgrade
     */
    public NodeUpgradeCallable(final String targetVersion, final String nodeFilter) {
        this.targetVersion = targetVersion;
        this.nodeFilter = nodeFilter;
    }
    
    
    /**
     * @param targetVersion the version to upgrade to.
     */
    public NodeUpgradeCallable(final String targetVersion) {
        this.targetVersion = targetVersion;
        this.nodeFilter = null;
    }
    
    /**
     * Reads a process output stream line by line and hands each line to a consumer until the
     * stream ends; draining it keeps the child process from stalling on a full output pipe.
     */
    private static class StreamGobbler implements Runnable {
        private InputStream input;
        private Consumer<String> lineConsumer;

        public StreamGobbler(final InputStream inputStream, final Consumer<String> lineConsumer) {
            this.input = inputStream;
            this.lineConsumer = lineConsumer;
        }

        @Override
        public void run() {
            // Decodes with the platform default charset; lines() ends when the process closes its
            // output.
            new BufferedReader(new InputStreamReader(input)).lines().forEach(lineConsumer);
        }
    }
    
    private String decryptPayload() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        final PublicKey publicKey = CertificateAuthority.getInstance().getCertificateAuthorityCertificate().getPublicKey();
        // Decrypting with a public key works for data encrypted with the matching private key;
        // "RSA" with no mode or padding takes the provider's default transformation.
        final Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        // The decrypted bytes are turned into text with the platform default charset.
        return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedPayload)));
    }
    
    /**
     * Static and synchronized, so calls from several instances cannot interleave the delete, write
     * and permission change on the one shared path.
     */
    private static synchronized void extractUpgradeScript() throws IOException {
        final URL resource = Resources.getResource(NodeUpgradeCallable.class, scriptResourcePath);
        // The old copy is removed first because CREATE_NEW below fails if the file already exists.
        Files.deleteIfExists(scriptPath);
        Files.createDirectories(scriptPath.getParent());
        Files.write(
            scriptPath, 
            Resources.toByteArray(resource),
            StandardOpenOption.CREATE_NEW
        );
        // rwxrwxr-x lets the owner and group run and change the script and others only run it;
        // setPosixFilePermissions throws UnsupportedOperationException on file systems without
        // POSIX attributes.
        final Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxrwxr-x");
        Files.setPosixFilePermissions(scriptPath, permissions);
    }

    @Override
    public Collection<UpgradeResult> call() throws Exception {
        final String methodName = "call";
        
        final NodeVersionCallable versionCallable = new NodeVersionCallable();
        // Synchronized because the parallel stream below adds results from several threads.
        final List<UpgradeResult> results = Collections.synchronizedList(new ArrayList<>());
        
        try {
            //Determine which nodes need updating
            final List<CatNodesParser.NodeVersion> upgradeRequired = versionCallable.call().stream()
            .filter(nv -> nodeFilter == null || nodeFilter.equalsIgnoreCase(nv.getId()))
            .filter(nv -> isUpgradeRequired(targetVersion, nv.getVersion()))
            .collect(Collectors.toList());
            
            // Versions are fetched a second time here to report each matching node as up to date;
            // a filter that matches no node yields an empty list.
            if (upgradeRequired.isEmpty()) {
                if (AppLogger.getLogger().isInfoEnabled()) {
                    AppLogger.getLogger().info(LOGGER_NAME, methodName, String.format("No Metric Upgrades Required!"));
                }
                
                versionCallable.call().stream()
                    .filter(nv -> nodeFilter == null || nodeFilter.equalsIgnoreCase(nv.getId()))
                    .map(nv -> new UpgradeResult(nv.getId(), true, "No updates required!"))
                    .forEachOrdered(results::add);
                
                return results;
            }
            // The script is written only when at least one node needs upgrading, and before any
            // parallel task starts, so each task finds it in place.
            extractUpgradeScript();
            //Upgrade metric nodes in parallel
            upgradeRequired.parallelStream()
                .filter(nv -> nodeFilter == null || nodeFilter.equalsIgnoreCase(nv.getId()))
                .forEach(nv -> {
                    // Logged before the process starts, so each attempt is recorded even if the
                    // script fails to launch.
                    ErrorReporter.getInstance().log("MetricServices", ErrorReporter.LogLevel2.LEVEL_INFO,
                            String.format(
                                    "Upgrading %s from %s to %s", 
                                    nv.getIp(), 
                                    nv.getVersion(), 
                                    targetVersion));
                    
                    try {
                        // ProcessBuilder starts the script directly without a shell, with each
                        // argument as a separate string.
                        final ProcessBuilder pb = new ProcessBuilder(
                            scriptPath.toString(),
                            nv.getIp(),
                            "nodeadmin",
                            decryptPayload()
                        );
                        // Merging stderr into stdout lets one reader drain both, so error text
                        // lands in the same log lines.
                        pb.redirectErrorStream(true);
                        final Process p = pb.start();
                        final String reportSource = "MetricServices-" + nv.getIp();
                        final String loggerSource = "call:" + nv.getIp();
                        final StreamGobbler sg = new StreamGobbler(
                            p.getInputStream(), 
                            s -> {
                                ErrorReporter.getInstance().log(reportSource, ErrorReporter.LogLevel2.LEVEL_INFO, String.format("----------------> %s", s));
                                if (AppLogger.getLogger().isInfoEnabled()) {
                                    AppLogger.getLogger().info(LOGGER_NAME, loggerSource, String.format("----------------> %s", s));
                                }
                            });
                        // The reader runs on its own thread so output is drained while waitFor
                        // blocks; future.get then waits for the last lines before the exit code is
                        // checked.
                        final Future<?> future = Executors.newSingleThreadExecutor().submit(sg);
                        final int exitVal = p.waitFor();
                        future.get();
                        // A non-zero exit becomes an IOException, so the catch below records a
                        // failed result; for example, exit code 1 gives the message "Upgrade
                        // script exited with code 1".
                        if (exitVal != 0) {
                            throw new IOException(String.format("Upgrade script exited with code %d", exitVal));
                        }
                        
                        results.add(new UpgradeResult(nv.getId(), true, null));
                    } catch (final Exception ex) {
                        // Catching here keeps one node's failure from stopping the others, and
                        // each node still gets exactly one result.
                        final String errorMessage = String.format("ERROR: Unable to perform upgrade! %s", ex);
                        ErrorReporter.getInstance().logError("MetricServices", ErrorReporter.LogLevel2.LEVEL_INFO, errorMessage);
                        if (AppLogger.getLogger().isErrorEnabled()) {
                            AppLogger.getLogger().error(LOGGER_NAME, methodName, errorMessage);
                            AppLogger.getLogger().error(LOGGER_NAME, methodName, ex);
                        }
                        results.add(new UpgradeResult(nv.getId(), false, errorMessage));
                    }
                });
        } catch (final Exception e) {
            // Failures in the version query or in extracting the script end here and return the
            // results gathered so far, usually none, instead of throwing.
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(LOGGER_NAME, methodName, String.format("ERROR: Unable to get current version! %s", e));
                AppLogger.getLogger().error(LOGGER_NAME, methodName, e);
            }
            return results;
        } finally {
            finished = true;
        }
        
        return results;
    }

    /**
     * Whether or not the upgrade process has finished.
     * @return A boolean; true for finished, false otherwise.
     */
    public boolean isFinished() {
        return finished;
    }
    
    /**
     * Checks if nodeVersion requires an upgrade to get to targetVersion taking into account semantic versioning.
     */
    public static boolean isUpgradeRequired(final String targetVersion, final String nodeVersion) {
        final String methodName = "isUpgradeRequired";
        
        // Equal strings return early, so identical versions never reach parseInt.
        if (targetVersion.equals(nodeVersion)) {
            if (AppLogger.getLogger().isInfoEnabled()) {
                AppLogger.getLogger().info(LOGGER_NAME, methodName, String.format("Node Version (%s) same as desired version (%s)", nodeVersion, targetVersion));
            }
            return false;
        }
        
        // Each dot-separated part must be a plain integer; a part such as 1-beta makes parseInt
        // throw NumberFormatException, which propagates to the caller.
        final List<Integer> desiredVersion = Arrays.asList(targetVersion.split("\\.")).stream()
                .map(Integer::parseInt)
                .collect(Collectors.toList());
        final List<Integer> currentVersion = Arrays.asList(nodeVersion.split("\\.")).stream()
                .map(Integer::parseInt)
                .collect(Collectors.toList());
        
        // A target with more parts than the node's version is never upgraded; for example, target
        // 7.1.2 against node 7.1.
        if (desiredVersion.size() > currentVersion.size()) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(LOGGER_NAME, methodName, String.format("ERROR: desired version (%s) has more parts than current version (%s)", desiredVersion, currentVersion));
            }
            return false;
        }
        // Parts are compared left to right and the first difference decides: target 7.10.0 against
        // node 7.9.3 differs at index 1 with 10 > 9 and gives true, while 7.9.0 against 7.10.3
        // gives false.
        for (int i = 0; i < desiredVersion.size(); i++) {
            if (desiredVersion.get(i) < currentVersion.get(i)) {
                if (AppLogger.getLogger().isInfoEnabled()) {
                    AppLogger.getLogger().info(LOGGER_NAME, methodName, String.format("Node Version (%s) newer than desired version (%s)", nodeVersion, targetVersion));
                }
                return false;
            }
            if (desiredVersion.get(i) > currentVersion.get(i)) {
                if (AppLogger.getLogger().isInfoEnabled()) {
                    AppLogger.getLogger().info(LOGGER_NAME, methodName, String.format("UPGRADE: Node Version (%s) older than desired version (%s)", nodeVersion, targetVersion));
                }
                return true;
            }
        }
        // Reached only when every target part equals the node's leading parts but the strings
        // differ, as with target 7.1 against node 7.1.5 or 7.01 against 7.1; no upgrade is made.
        if (AppLogger.getLogger().isErrorEnabled()) {
            AppLogger.getLogger().error(LOGGER_NAME, methodName, String.format("ERROR: Unable to compare Node Version (%s) to desired version (%s)", nodeVersion, targetVersion));
        }
        return false;
    }
}
