/*
 * Runs an upgrade script against the local host. It writes the script to a fixed local path, taken
 * from the classpath or downloaded when that fails, and marks it executable. It then recovers a
 * password by RSA-decrypting an embedded Base64 value with the certificate authority's public key.
 * The script is started as a child process with host, user name, password and the kiosk URL as
 * arguments. A background reader echoes the child's combined output to standard output while run
 * waits for the exit, and every failure is caught and printed rather than thrown.
 */
package wc.cf.server;

import com.google.common.io.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import unnamed.CertificateAuthority;

import wc.utils.utilProductPaths;

public class KioskUpgradeCallableImpl implements Runnable {

    private static final String CURRENT_CLASS_NAME = "KioskUpgradeCallableImpl";

    /**
     * Base64 ciphertext that getAccountCredential decrypts; it has to match the certificate
     * authority's key pair, otherwise doFinal throws and run only prints an error.
     */
    private static final String CYFIN_PW = "ANmHjIQrTRXkIXjLlQSSdi1sKWwj1R+Hm+LlsNr6wjA6TadrfUOtuR+tb8rlBnWBcsgPJ/pTLQ1G6SKpyJVEyEGbBVgcR3YrWQJ65k/aGK3g5L4xWX5ootqMyR87qWouueYWXO1sVZHhwwWF0e8mIhGIJK3Vx+9YdDN1DqFpbuQTWdmGnIMjaT3YlnBD+mScuYH3ahl0gen6m078yMX8HsK/OqIxVroSDsCZ80+/9pwQQX0apg0QrabQ0mAMUc9NCzGeZ7S1SooZmJhCNJ1Gdqd84rFGWNs/eWSjWkidTqe1iL9CYqLQJFyEw3udV6BrON25jn1DOpSA8qbz88e8QR6GWTUG8YVv3h1lavzr2+m9cVON8fqBNAUEMa9VnVIXVvxxtSgw4Yh7eqk0bIypnFDEvWhVYDfoyiE2W96EcAGlIIstwYJr44lFV+VnDHBbRdWXsDiKFa6on2sfCTOwFUszVRRK1nmvnBo7WIn5PlQVTsGHK4dJyNVNqUC6eDCUmNsdL/RVtrqSwnr2H7azByS44LiE0gkPSCApURVRTZxDh9NviXMZ0XHuIiVlzKuJU9wv8gtW7QNp4LykfsEf1SPsOYFVP8ZTEvmUj/lu+U9Wlex8r3HLMm55oOpcTV+YdFqI2Jcl0r33XybYCY4iMRdb9B1cVmCgIqrfAKyolHeiTDyttcKAOrYTQj8SO9z0rtK1BWbSRXuEAK2XydYlDRJrxlL7hdhYfXOBWyz0Rq2P2tvhEwvPQJUdXltL/PRWA5SMwVCKCVCJ5oULAnH2iSBISBZsXbWCYrz0zq5XV/tBWd5iTvBQJim2nKKZ9mY6jiNPF9dlgSwF0thDndHVUPPUVWtOnH1sbmX+m0UTVV2G0PuqDFrKOSYj7VOyUbFvQqQT+nsDHdAUCAHqDWm3dYQ8NJwMi3k9jcbfWQY9saQlAh9N/tqaEcTgoZa+LjKklG3zkXuwLxripNhSpF2SylNOFCcxg08bgsqVAGa7w+0HrS3G2biaMwg+5gopEbBdt9DuJtQIO+65C9XQjAC+Gpo6T6YVKEGTA/DseoMGNePWTlpq/SfvnUUMGKf1aDG9MHK5VXtsL8/l9H+EqXaKod4zjllPTxoYU/+w0MJwdOJrPiJBOV0YveAG7NIajSgK2cY/+IE6Rdr1RJLFOY2n1P6wIPKAqMM6yrRH4KcLIICZ9g3JS0j1z1+tpXQhO5G5o1H5RaeHQaHHPGH1y+hs1AqeAi7zOTcXQgT/EZbD7wqGlUzwSbIZlKjdPIpBdyRIgJ3uloGsZiFVSLzaqs5B2dfujav08gb+QXwXoX8xVfV2MGxouXLuFYSJnhnKc894ADl6itV5rKCneX+pKDiTAA==";
    private static final String KIOSK_UPGRADE_SCRIPT_RESOURCE_PATH = "/scripts/kiosk/upgrade.exp";
    /**
     * Resolved once when the class loads; extractScript deletes and rewrites this file on every
     * run.
     */
    private static final Path KIOSK_UPGRADE_SCRIPT_LOCAL_PATH = Paths.get(utilProductPaths.getUtilsDirectory(), "scripts", "kupgrade.exp");

    /**
     * Passed unchanged as the script's fourth argument, after host, user name and password.
     */
    private final String kioskUrl;

    public KioskUpgradeCallableImpl(String urlv) {
        this.kioskUrl = urlv;
    }

    /**
     * Reads the given stream line by line and passes each line to the consumer.
     */
    private static class OutputForwarder implements Runnable {

        private InputStream stream;
        private Consumer<String> consumer;

        public OutputForwarder(InputStream streamv, Consumer<String> consumerv) {
            this.stream = streamv;
            this.consumer = consumerv;
        }

        @Override
        public void run() {
            // Decodes with the platform default charset and returns only when the stream ends,
            // which happens once the child process closes its output.
            new BufferedReader(new InputStreamReader(stream)).lines().forEach(consumer);
        }
    }

    /**
     * Initialising the cipher in decrypt mode with a public key reverses an encryption made with
     * the matching private key; "RSA" without mode or padding uses the provider's default
     * transformation, and the plaintext bytes become a String in the platform default charset.
     */
    private String getAccountCredential() throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        PublicKey publicKey = CertificateAuthority.getInstance().getCertificateAuthorityCertificate().getPublicKey();
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return new String(cipher.doFinal(Base64.getDecoder().decode(CYFIN_PW)));
    }

    private void extractScript() throws IOException, URISyntaxException {

        // Deleting first is required because the write below uses CREATE_NEW, which fails when the
        // file already exists.
        Files.deleteIfExists(KIOSK_UPGRADE_SCRIPT_LOCAL_PATH);
        Files.createDirectories(KIOSK_UPGRADE_SCRIPT_LOCAL_PATH.getParent());
        // Any Throwable while reading or writing the bundled resource, including a missing
        // resource, switches to copying the script from a fixed download address; a failure of
        // that copy propagates to run.
        try {
            URL url = Resources.getResource(KioskUpgradeCallableImpl.class, KIOSK_UPGRADE_SCRIPT_RESOURCE_PATH);
            byte[] bytes = Resources.toByteArray(url);

            Files.write(KIOSK_UPGRADE_SCRIPT_LOCAL_PATH, bytes, StandardOpenOption.CREATE_NEW);
        } catch (Throwable e) {
            // fall back to downloading the script
            Files.copy(new URI("https://downloads.vendor.example/release/kiosk/upgrade.exp").toURL().openStream(),
                    KIOSK_UPGRADE_SCRIPT_LOCAL_PATH, StandardCopyOption.REPLACE_EXISTING);

        }

        // Owner and group get read, write and execute, others read and execute; execute is needed
        // because the script path itself is the command. File systems without POSIX attributes
        // throw here, which run reports as an error.
        Set<PosixFilePermission> perms
                = PosixFilePermissions.fromString("rwxrwxr-x");
        Files.setPosixFilePermissions(KIOSK_UPGRADE_SCRIPT_LOCAL_PATH, perms);
    }

    @Override
    public void run() {

        // The upgrade always targets the loopback address.
        String host = "127.0.0.1";

        System.out.println(String.format("Upgrading kiosk on %s", host));
        try {

            extractScript();

            String username = "cyfin";
            String password = getAccountCredential();
            // The decrypted password is handed to the child as a plain command-line argument.
            ProcessBuilder builder = new ProcessBuilder(KIOSK_UPGRADE_SCRIPT_LOCAL_PATH.toString(), host, username, password, this.kioskUrl);

            // Merging stderr into stdout lets the single forwarder drain everything the script
            // prints.
            builder.redirectErrorStream(true);

            Process process = builder.start();

            final OutputForwarder forwarder = new OutputForwarder(process.getInputStream(), line -> {
                System.out.println("----------------> " + line);
            });

            // Output is drained on a separate thread while this thread blocks in waitFor, so the
            // child does not stall on a full pipe.
            final Future<?> future = Executors.newSingleThreadExecutor().submit(forwarder);

            int exitCode = process.waitFor();

            // The exit code is checked only when the JVM runs with assertions enabled; the
            // resulting AssertionError then lands in the catch below.
            assert (exitCode == 0);

            // Waits until the forwarder has printed the remaining output; an exception inside the
            // reader surfaces here as an ExecutionException.
            future.get();

        } catch (Throwable t) {
            // Catching Throwable keeps every failure, Errors included, inside this Runnable; the
            // caller never sees an exception.
            System.out.println(String.format("ERROR: Unable to perform upgrade! %s", t));
        }
    }

}
