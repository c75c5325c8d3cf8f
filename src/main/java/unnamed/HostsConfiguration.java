package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import wc.utils.logging.logging;
import wc.utils.network.ethernetDeviceConfiguration;
import wc.utils.network.networkConfiguration;

/**
 * Manages generation and updating of the "/etc/hosts" file.
 */

public final class HostsConfiguration {
    /**
     * Logging TAG.
     */
    private static final String hostsTag = "hostsConfiguration";
    /**
     * The loopback entry is written first on every call because the file is replaced, not edited.
     */
    private static final String hostsHeader = "# Do not remove the following line, or various programs\n"
            + "# that require network functionality will fail.\n"
            + "127.0.0.1\t\tlocalhost.localdomain localhost";

    public HostsConfiguration() {

    }

     /**
     * Writes a new "/etc/hosts" file.
     *
     * @param hostsFile hosts file name to write to
     * @param networkConfiguration system network configuration
     * @param ethernetConfiguration Ethernet device configuration
     * @throws NetworkConfigurationException network configuration exception
     */
    public void writeHostsFile(final String hostsFile,
                               final networkConfiguration networkConfiguration,
                               final ethernetDeviceConfiguration ethernetConfiguration) throws NetworkConfigurationException {
        final String METHOD = "writeFile";

        try {
            final File newFile = new File(hostsFile);
            // Opening truncates an existing file, so the old contents are gone from here on. An
            // open failure, such as a missing directory, is rethrown as
            // NetworkConfigurationException.
            final FileOutputStream fileOutputStream = new FileOutputStream(newFile);
            final PrintWriter printWriter = new PrintWriter(fileOutputStream, true);
            printWriter.println(hostsHeader);
            printWriter.println(ethernetConfiguration.ipaddrGet()
                                + "\t\t"
                                + networkConfiguration.hostnameGet());

            // PrintWriter does not throw on write errors, so they are read back with checkError()
            // after closing.
            printWriter.close();
            if (printWriter.checkError()) {
                throw new NetworkConfigurationException("error writing " + hostsFile);
            }

            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(hostsTag, METHOD, "hosts configuration re-created");
            }
        } catch (final IOException exception) {
            throw new NetworkConfigurationException(exception.getMessage());
        }
    }

    public String getName() {
        return "";
    }
}
