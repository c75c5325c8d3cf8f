package unnamed;

import wc.utils.logging.logging;

/**
 *
 * KeyCyBlockIsa - Derived class of LicenseKey to handle activation and business rules
 * for CyBlock ISA Module
 *
 * 
 */
  
public class CyblockIsaKey extends LicenseKey {

	private static final String logComponent = "utilKeyCyblockISA";
    
    // ----------------------------------------------------------------------
    // ...                        PUBLIC METHODS                          ...
    // ----------------------------------------------------------------------
    
    public CyblockIsaKey() {
        final String methodName = "constructor";

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyblockIsaKey.logComponent, methodName, "BEGIN...");
		}

		lastMessage = "CyBlock ISA";
		KEY_FACTOR = 11;
		
		// Generates a 15-day key and decodes it with serial "123", after KEY_FACTOR has been set.
		String daysToNow4Keys = generateKeyForDays(15);
		codedKey = daysToNow4Keys;
		decodeKey("123", codedKey);
		// Must follow decodeKey, so currentKeyIp is read only after the key has been decoded.
		decodeKeyToDateTime(currentKeyIp);

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyblockIsaKey.logComponent, methodName, "END.");
		}
	}
}
