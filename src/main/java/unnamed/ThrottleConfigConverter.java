package unnamed;

import wc.proxy.throttle.throttlePolicy;

/**
 * Converts a throttle policies xml file into the bandwidth throttle configuration.
 */
public class ThrottleConfigConverter {

    private static final String converterName = "BandwidthThrottleConverter";

    private String filePath;

    /**
     * @param filePath The file path of the throttle policies xml file.
     */
    public ThrottleConfigConverter(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Reads the throttle policies file and adds its policies and settings to the throttle manager.
     */
    public void convert() {
        CustomUrlParser parser = new CustomUrlParser(filePath);
        // On a parse failure the error is reported and no throttle manager is created.
        if (!parser.parse()) {
            System.err.println("ERROR: Unable to parse throttle policies xml file \"" + filePath + "\"");
            return;
        }

        BandwidthThrottleManager policyManager = new BandwidthThrottleManager(new BandwidthThrottleStore(new CustomerDataNonCloudAdapter()), DeviceAddress.fourSerial.getSerialNumber());

        policyManager.commit();

        for (Object obj : parser.getItems()) {
            if (obj instanceof throttlePolicy) {
                throttlePolicy policy = (throttlePolicy) obj;
                System.out.println("Loading (" + policy + ")");
                policyManager.addPolicy(policy);
            } else if (obj instanceof String) {
                // Settings are given as key=value
                String[] keywords = ((String) obj).split("=");
                // Settings without exactly one '=' are ignored. For example, "maxbandwidth="
                // splits into one part and "a=b=c" into three.
                if (keywords.length == 2) {
                    // Values that are not numeric become -1.
                    int value = IntParser.parseOr(-1, keywords[1]);
                    if (keywords[0].equalsIgnoreCase("maxbandwidth")) {
                        // -1 marks a missing or unparsable value, so only other values reach
                        // setPolicyId.
                        if (value != -1) {
                            policyManager.setPolicyId(value);
                        }
                    } else if (keywords[0].equalsIgnoreCase("groupby")) {
                        // Any groupby value other than 1, including an unparsable one, selects
                        // "Categories".
                        String label = (value == 1) ? "Groups" : "Categories";
                        System.out.println("Group By: " + label);
                        policyManager.setLabel(label);
                    }
                }
            } else {
                // Items of any other class are reported and skipped.
                System.err.println("WARNING: Found incorrect object class(" + obj.getClass().getName() + ")");
            }
        }
    }
}
