package unnamed;

import wc.utils.logging.logging;

/**
 *
 * KeyCyblockAppliance - Derived class of LicenseKey to handle activation and business rules
 * for CyBlock Appliance Module
 *
 */
  
public class CyblockApplianceKey extends LicenseKey {

	private static final String logComponent = "utilKeyCyblockAppliance";
    
    // ----------------------------------------------------------------------
    // ...                        PUBLIC METHODS                          ...
    // ----------------------------------------------------------------------
    
    public CyblockApplianceKey() {
        final String methodName = "constructor";

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyblockApplianceKey.logComponent, methodName, "BEGIN...");
		}

		lastMessage = "CyBlock Appliance";
		KEY_FACTOR = 71;
		
		// Generates a 15-day key and decodes it with serial "123", after KEY_FACTOR has been set.
		String daysToNow4Keys = generateKeyForDays(15);
		codedKey = daysToNow4Keys;
		decodeKey("123", codedKey);
		// Must follow decodeKey, so currentKeyIp is read only after the key has been decoded.
		decodeKeyToDateTime(currentKeyIp);

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyblockApplianceKey.logComponent, methodName, "END.");
		}
	}
    
}
