package unnamed;

import wc.utils.logging.logging;

/**
 *
 * KeyCyblockProxy - Derived class of LicenseKey to handle activation and business rules
 * for CyBlock Proxy Module
 *
 */
  
public class CyblockProxyKey extends LicenseKey {

	private static final String logComponent = "utilKeyCyblockProxy";
    
    // ----------------------------------------------------------------------
    // ...                        PUBLIC METHODS                          ...
    // ----------------------------------------------------------------------
    
    public CyblockProxyKey() {
        final String methodName = "constructor";

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyblockProxyKey.logComponent, methodName, "BEGIN...");
		}

		lastMessage = "CyBlock Proxy";
		KEY_FACTOR = 59;
		
		// Generates a 15-day key and decodes it with serial "123", after KEY_FACTOR has been set.
		String daysToNow4Keys = generateKeyForDays(15);
		codedKey = daysToNow4Keys;
		decodeKey("123", codedKey);
		// Must follow decodeKey, so currentKeyIp is read only after the key has been decoded.
		decodeKeyToDateTime(currentKeyIp);

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyblockProxyKey.logComponent, methodName, "END.");
		}
	}
}
