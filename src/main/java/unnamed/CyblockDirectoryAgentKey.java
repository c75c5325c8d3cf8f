package unnamed;

/**
 *
 * KeyCyBlockDirectoryAgent - Derived class of LicenseKey to handle activation and business
 * rules for CyBlock Directory Agent Module
 *
 */

public class CyblockDirectoryAgentKey extends LicenseKey {

	private static final String logComponent = "utilKeyCyblockProxy";

    private static final int validDays = 365;

    // ----------------------------------------------------------------------
    // ...                        PUBLIC METHODS                          ...
    // ----------------------------------------------------------------------

    public CyblockDirectoryAgentKey() {
        // Nothing is decoded here: every field is fixed, and the key counts as valid for 365 days
        // from construction.
        lastMessage = "CyBlock Directory Agent";
        keyValid = true;
        evaluationKey = false;
        activationKey = true;
        currentKeyUsers = "50000";
        moduleEnabled = false;
        // Must be set before expiryText, which formats this value.
        expiryValue = getCurrentTime() + DateUtil.MILLIS_PER_DAY*CyblockDirectoryAgentKey.validDays;
        status = 1;
        expiryText = Integer.toString(getDaysRemaining()) + " Day(s), until \"" + DateUtil.formatDate(expiryValue) + "\"";
        shortStatus = expiryText;
        // Appends to whatever longStatus already holds.
        longStatus = longStatus + expiryText;
    }

	@Override
	public String convertOldKey(String daysUntilTen4Keys) {
		// Returns "0" whatever key is passed.
		return "0";
	}

	@Override
	public String decodeKey(String serialNumber, String fileString) {
		// Returns an empty string whatever serial or file content is passed.
		return "";
	}


}
