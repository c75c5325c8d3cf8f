package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import wc.utils.array.arrayJettyUtilities;
import wc.utils.utilProductPaths;

/**
 * Class to send the local settings to array members.
 */
public class SettingsRequest extends RemoteCommandBase {
    private final static String POLICY_NAME = "calPolicy";

    public SettingsRequest() {
        super();
    }

    /**
     * Send the local report style to a single target.
     *
     * @param style the target to receive the request
     */
    public void setReportStyle(String style) {

        // Wraps the single target in a list. This local params list is separate from the request
        // arguments used below.
        ArrayList params = new ArrayList();
        params.add(style);
        setReportStyle(params);
    }

    // send the local report style to the targets
    public void setReportStyle(Collection<String> targets) {

        StringBuffer request = new StringBuffer();
        clearRequest();
        request.append("<top>");

        // set the style of the target to the local value
        arguments.add("style");
        // Falls back to "default" when no style is stored.
        arguments.add(CfsData.reportStore.getValueOrDefault("style", "default"));
        request.append(XmlWriter.toXml(CfsData.reportStore, "setValue", arguments));

        request.append("</top>");

        // This request adds no action entry of its own.
        sendRequest(request.toString(), actions, targets, "Setting Report Style");
    }


    /**
     * Transfer the local policies to a single target.
     *
     * @param policy   the target to receive the policies
     */
    public void transferPolicies(String policy) {
        ArrayList policies = new ArrayList();
        policies.add(policy);

        transferPolicies(policies);
    }

    /**
     * Transfer the local policies to the targets.
     *
     * @param policies the targets to receive the policies
     */
    public void transferPolicies(Collection<String> policies) {
        StringBuffer request = new StringBuffer();
        clearRequest();
        request.append("<top>");

        // clear out the existing policy files
        arguments.clear();
        arguments.add(arrayJettyUtilities.DirectoryType.GAI);
        request.append(XmlWriter.toXml("wc.utils.array.arrayJettyUtilities", "removeDirectoryContents", arguments));
        // Recorded so the clear appears among the request's actions.
        actions.add("gaiDirectoryClear");

        // add the policy manager files
        files.addAll(GaiFileSource.getInstance().getFilePaths());

        // now add the policy and timeframe files
        files.add(PolicyManager.getInstance().getPoliciesFile());
        files.add(TimeframeFilterManager.getInstance().getFilePath());

        request.append(transferFile(4));
        request.append("</top>");

        // now send the request
        sendRequest(request.toString(), actions, policies, "Transfer Policies and Restart Policy Manager");
    }

    /**
     * Send the local Safe Search setting to a single target.
     *
     * @param safe the target to receive the setting
     */
    public void setSafeSearch(String safe) {

        ArrayList params = new ArrayList();
        params.add(safe);
        setSafeSearch(params);
    }

    /**
     * Send the local Safe Search setting to the specified CommThreads.
     *
     * @param safe the targets to receive the setting
     */
    public void setSafeSearch(Collection<String> safe) {
        StringBuffer request = new StringBuffer();
        clearRequest();
        request.append("<top>");

        // change the setting of the cf search class
        arguments.add("" + cfsConfig.safeSearchGet());
        request.append(XmlWriter.toXml(cfsConfig, "sapGoogleSafeSet", arguments));

        // store it
        arguments.clear();
        request.append(putConfiguration(3));

        // send the filter reload to the local GAIs
        arguments.clear();
        request.append(XmlWriter.toXml(cfsConfig, "sendFilterReloadCfg", arguments));

        request.append("</top>");

        // now send the request
        sendRequest(request.toString(), actions, safe, "Setting Safe Search to " + cfsConfig.safeSearchGet());
    }

    /**
     * Send the local Blocking Message file to a single target.
     *
     * @param msgFile the target to receive the file
     */
    public void setBlockMessageFile(String msgFile) {

        ArrayList params = new ArrayList();
        params.add(msgFile);

        setBlockMessageFile(params);
    }

    /**
     * Send the local Blocking Message file to the targets.
     *
     * @param msgFile the targets to receive the file
     */
    public void setBlockMessageFile(Collection<String> msgFile) {

        StringBuilder request = new StringBuilder();
        clearRequest();
        String srcFile;

        boolean sameHost = !cfsConfig.filterBlockingMessageFileGet().startsWith("http://")
                && !cfsConfig.filterBlockingMessageFileGet().startsWith("https://");

        if (sameHost) {
            // For "/x/block.html" the copy goes to createDbPath("array_block.html").
            srcFile = utilProductPaths.createDbPath("array_" + new File(cfsConfig.filterBlockingMessageFileGet()).getName());
            // The copy is made while the request is being built, before anything is sent.
            FileOperations.copyFile(cfsConfig.filterBlockingMessageFileGet(), srcFile);
        } else {
            // not the local host, so we can't copy the file
            srcFile = cfsConfig.filterBlockingMessageFileGet();
        }

        request.append("<top>");

        // change the setting file cf search class
        arguments.clear();
        arguments.add(srcFile);
        request.append(XmlWriter.toXml(cfsConfig, "filterBlockingMessageFileSetFromArray", arguments));
        actions.add("filterBlockingMessageFileSetFromArray");

        // store the values
        request.append(putConfiguration(3));

        // Only a local file is transferred. For a URL, the request restarts the service instead.
        if (sameHost) {
            // transfer the file
            files.add(srcFile);
            request.append(transferFile(2));
        } else {
            // not a local file, so only restart the service
            request.append(restartService());
        }

        request.append("</top>");

        // now send the request
        sendRequest(request.toString(), actions, msgFile, "Setting Block Message File");
    }

    /**
     * Send the local filtering options to a single target.
     * @param settings   the target to receive the options
     */
    public void setFilteringOptions(String settings) {

        ArrayList params = new ArrayList();
        params.add(settings);
        setFilteringOptions(params);
    }

    /**
     * Send the local filtering options to the targets.
     *
     * @param settings the targets to receive the options
     */
    public void setFilteringOptions(Collection<String>  settings) {


        StringBuffer request = new StringBuffer();
        clearRequest();
        request.append("<top>");

        // change the setting file cf search class
        arguments.add(cfsConfig.getLoginAttempts());
        request.append(XmlWriter.toXml(cfsConfig, "filterOverrideAuthenticationSet", arguments));

        arguments.clear();
        arguments.add(cfsConfig.filterBlockAnonymousUsersGet());
        request.append(XmlWriter.toXml(cfsConfig, "filterBlockAnonymousUsersSet", arguments));

        // store the values
        arguments.clear();
        request.append(putConfiguration(3));

        // send the filter reload to the local GAIs
        arguments.clear();
        request.append(XmlWriter.toXml(cfsConfig, "sendFilterReloadCfg", arguments));

        request.append("</top>");

        // now send the request
        sendRequest(request.toString(), actions, settings, "Setting Filtering Options");
    }
}
