/*
 * Builds a shell script of iptables commands from the configured origination subnets and
 * restricted ports, and reads the live firewall state by running the iptables binary. getUsername
 * appends rules to a custom chain in a fixed order: create the chain, send INPUT traffic to it,
 * accept the administrative source, accept each subnet on its port, drop each restricted port,
 * then accept everything else. getPassword runs two listings through runCommand and joins their
 * text, so a failed listing shows up as "ERROR" inside the combined result.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import wc.utils.logging.logging;
import wc.utils.utilProperties;

/**
 * Iptables UTM Appliance Linux Interface
 *
 */
public class IptablesSystemLinuxAdapter implements Credentials
{
    private static final String LOG_NAME = "IptablesSystemLinuxAdapter";
    private static final String NEW_CHAIN_COMMAND = "iptables --new-chain CustomerMap";
    private static final String JUMP_COMMAND = "iptables --append INPUT --jump CustomerMap";
    private static final String ADMIN_ACCEPT_COMMAND = "iptables --append CustomerMap --source 203.0.113.10 --jump ACCEPT";
    private static final String ALLOW_PORT_COMMAND_TEMPLATE = "iptables --append CustomerMap --protocol tcp --source {0}/{1} --destination-port {2} --jump ACCEPT";
    private static final String DROP_PORT_COMMAND_TEMPLATE = "iptables --append CustomerMap --protocol tcp --destination-port {0} --jump DROP";
    private static final String DEFAULT_ACCEPT_COMMAND = "iptables --append CustomerMap --jump ACCEPT";
    private static final String BLOCK_PORT_COMMAND = "iptables --append INPUT --protocol tcp --destination-port 9191 ! --source 203.0.113.10 --jump DROP";

    /**
     * Generates a large string containing all ACCEPT and DROP commands for iptables UTM.
     * @return String containing iptables commands
     */
    @Override
    public String getUsername()
    {
        StringBuilder builder = new StringBuilder();

        // Every rule is added with --append, and iptables uses the first rule that matches, so
        // this order matters. The per-subnet accepts must come before the per-port drops. For
        // example, with a subnet allowed on port 22 and port 22 restricted, that subnet still
        // reaches port 22 while every other source is dropped.
        builder.append(NEW_CHAIN_COMMAND).append("\n");
        builder.append(JUMP_COMMAND).append("\n");
        builder.append(ADMIN_ACCEPT_COMMAND).append("\n");

        List<OriginationSubnet> subnets = ServiceLocator.getPolicyIndex().getSubnets();
        int[] ports = ServiceLocator.getDefaultAccess().getRestrictedPorts();

        for(OriginationSubnet subnet : subnets){
            // The port is an int, and concatenating it with an empty string turns it into the text
            // the format call needs.
            String command = utilProperties.format(ALLOW_PORT_COMMAND_TEMPLATE, new String[]{ subnet.getNetworkAddress(), subnet.getSubnetMask(), ""+subnet.getPort() });

            builder.append(command).append("\n");
        }

        for(int val : ports){
            String command = utilProperties.format(DROP_PORT_COMMAND_TEMPLATE, new String[]{""+val});

            builder.append(command).append("\n");
        }

        // This catch-all accept comes last, so traffic that no earlier rule matched leaves the
        // chain accepted.
        builder.append(DEFAULT_ACCEPT_COMMAND).append("\n");

        return builder.toString();
    }

    /**
     * Lists the iptables filter and NAT table rules.
     * @return Combined output of both listings, or "ERROR" for a listing that could not be run.
     */
    @Override
    public String getPassword()
    {
        // The filter listing comes first and the NAT listing second, with no separator between
        // them beyond the trailing newline of each output line.
        StringBuilder result = new StringBuilder();

        // Filter table rules
        result.append(this.runCommand(new ProcessBuilder("/sbin/iptables", "-L", "-n")));

        // NAT info
        result.append(this.runCommand(new ProcessBuilder("/sbin/iptables", "-t", "nat", "-L", "-n")));

        return result.toString();
    }

    /**
     * Starts the process and collects its output line by line until end of stream, ending each
     * line with a newline. It does not wait for the process to exit or check its exit code.
     */
    private String runCommand(ProcessBuilder builder){
        StringBuilder cmdResults = new StringBuilder();

        try {
            // Merging stderr into stdout puts error messages from iptables into the returned text
            // instead of leaving them unread.
            builder.redirectErrorStream(true);

            Process p = builder.start();

            InputStreamReader iReader = new InputStreamReader(p.getInputStream());

            try (BufferedReader stdInput = new BufferedReader(iReader))
            {

                String s;

                // read the output from the command
                while ((s = stdInput.readLine()) != null) {
                    cmdResults.append(s).append("\n");
                }

            }catch(IOException e){
                // Rethrowing sends read failures to the outer handler, so start and read errors
                // are logged and reported the same way.
                throw e;
            }

        }catch(IOException e){
            if (logging.getInstance().perrReady())
            {
                logging.getInstance().perrStackTrace(LOG_NAME, "queryIptablesMain", e);
            }

            // A read that fails partway leaves the lines already collected in place, followed by
            // "ERROR" with no newline.
            cmdResults.append("ERROR");
        }

        return cmdResults.toString();
    }
}
