/*
 * Enables bridge traffic passing through ip6tables, iptables and arptables by writing those kernel
 * settings to a sysctl file and loading it. apply skips the reload when the write fails, and both
 * steps log I/O errors instead of throwing.
 */
package unnamed;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SysctlManager {
    private static final String logTag = "SysctlManager";
    private static final String bridgeSettings = "# Acme Filter Appliance\n" +
            "#Enable bridge calls to iptbales\n" +
            "net.bridge.bridge-nf-call-ip6tables = 1\n" +
            "net.bridge.bridge-nf-call-iptables = 1\n" +
            "net.bridge.bridge-nf-call-arptables = 1";
    private static final String confPath = "/etc/sysctl.d/cyblock.conf";
    /**
     * sysctl -p with a path loads only that file, the same one writeConfFile fills.
     */
    private static final String[] sysctlCommand = new String[]{ "sysctl", "-p", confPath };

    /**
     * Exposes applying the bridge filter change.
     */
    public static void apply() {
        if (writeConfFile()) {
            reloadSysctl();
        }
    }

    /**
     * Creates the cyblock.conf file for sysctl execution.
     *
     * @return True if conf file was successfully written, otherwise False.
     */
    private static boolean writeConfFile() {
        try {
            // With no open options the whole file is replaced, so each call rewrites it rather
            // than appending duplicate lines.
            Files.write(Paths.get(confPath), bridgeSettings.getBytes(Charsets.UTF_8));
            return true;

        } catch (final IOException err) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(logTag, "writeFile", "Error: " + err.getMessage());
            }
            return false;
        }
    }

    /**
     * Reloads sysctl to apply changes from cyblock.conf.
     */
    private static void reloadSysctl() {
        try {
            final ProcessBuilder processBuilder = new ProcessBuilder(sysctlCommand);
            // Returns once the process is launched, without waiting for it; only a failure to
            // launch reaches the catch below.
            processBuilder.start();

        } catch (final IOException err) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(logTag, "loadFile", "Error: " + err.getMessage());
            }
        }
    }
}
