package unnamed;

import wc.utils.logging.logging;

/**
 *
 * KeyCyfinProxy - Derived class of LicenseKey to handle activation and business rules
 * for Cyfin Proxy Module
 *
 */
  
public class CyfinProxyKey extends LicenseKey {

	private static final String logComponent = "utilKeyCyfinProxy";
    
    // ----------------------------------------------------------------------
    // ...                        PUBLIC METHODS                          ...
    // ----------------------------------------------------------------------
    
    public CyfinProxyKey() {
        final String methodName = "constructor";

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyfinProxyKey.logComponent, methodName, "BEGIN...");
		}

		lastMessage = "Cyfin Proxy";
		KEY_FACTOR = 29;
		
		// Generates a 15-day key and decodes it with serial "123", after KEY_FACTOR has been set.
		String daysToNow4Keys = generateKeyForDays(15);
		codedKey = daysToNow4Keys;
		decodeKey("123", codedKey);
		// Must follow decodeKey, so currentKeyIp is read only after the key has been decoded.
		decodeKeyToDateTime(currentKeyIp);

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyfinProxyKey.logComponent, methodName, "END.");
		}
	}
}
