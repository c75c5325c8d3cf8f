package unnamed;

import wc.utils.logging.loggingEvent;

/**
 * Hands the network files just written to the system's own network configuration, where the
 * machine's system commands name a command for it ("network.apply" in systemCommands.xml); with
 * none named the files are read by the network restart that follows.
 */
public final class NetworkConfigApplier {

    private NetworkConfigApplier() {
    }

    /** Runs the configured apply command; false when it was named and failed. */
    public static boolean apply() {
        String command = SystemCommands.getInstance().get("network.apply");
        if (command == null || command.isBlank()) {
            return true;
        }
        CommandRunner runner = new CommandRunner();
        if (!runner.executeWithLog(command)) {
            loggingEvent.systemError("network configuration could not be applied with cmd(" + command + "): " + runner.getOutputLog());
            return false;
        }
        return true;
    }
}
