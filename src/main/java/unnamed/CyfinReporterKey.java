package unnamed;

import wc.utils.logging.logging;

/**
 *
 * KeyCyfinReporter - Derived class of LicenseKey to handle activation and business rules
 * for Cyfin Reporter Module
 *
 */
  
public class CyfinReporterKey extends LicenseKey {

	private static final String logComponent = "utilKeyCyfinReporter";
    
    // ----------------------------------------------------------------------
    // ...                        PUBLIC METHODS                          ...
    // ----------------------------------------------------------------------
    
    public CyfinReporterKey() {
        final String methodName = "constructor";

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyfinReporterKey.logComponent, methodName, "BEGIN...");
		}

		lastMessage = "Cyfin Reporter";
		KEY_FACTOR = 17;
		
		// Generates a 15-day key and decodes it with serial "123", after KEY_FACTOR has been set.
		String daysToNow4Keys = generateKeyForDays(15);
		codedKey = daysToNow4Keys;
		decodeKey("123", codedKey);
		// Must follow decodeKey, so currentKeyIp is read only after the key has been decoded.
		decodeKeyToDateTime(currentKeyIp);

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyfinReporterKey.logComponent, methodName, "END.");
		}
	}
}
