package unnamed;

import wc.utils.logging.logging;

/**
 *
 * KeyCyBlockVM - Derived class of LicenseKey to handle activation and business rules
 * for CyBlock Host Module
 *
 */
  
public class CyblockVmKey extends LicenseKey {

	private static final String logComponent = "utilKeyCyBlockVM";
    
    // ----------------------------------------------------------------------
    // ...                        PUBLIC METHODS                          ...
    // ----------------------------------------------------------------------
    
    public CyblockVmKey() {
        final String methodName = "constructor";

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyblockVmKey.logComponent, methodName, "BEGIN...");
		}

		lastMessage = "CyBlock VM";
		KEY_FACTOR = 59;
		
		// Builds a key for 15 days and decodes it with serial "123", a serial that matchesSerial
		// below passes on to the base check.
		String daysToNow4Keys = generateKeyForDays(15);
		codedKey = daysToNow4Keys;
		decodeKey("123", codedKey);
		// Must stay after decodeKey, so currentKeyIp is read only once the key has been decoded.
		decodeKeyToDateTime(currentKeyIp);

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyblockVmKey.logComponent, methodName, "END.");
		}
	}
    
    /**
     * Only "123" and serials 9000 to 9999 inclusive reach the base check. For example, "8999" is
     * refused, and "09000" parses to 9000 and is accepted.
     */
    @Override
	public boolean matchesSerial(String fileKeyIp, String serialNumber)
	{
		// The serial must be numeric: parseInt throws for input such as "abc" before the "123"
		// test is reached.
		int serialOffset = Integer.parseInt(serialNumber);
		
		// If user is trying to validate 123 or entering valid serial number
		if (serialNumber.equalsIgnoreCase("123") || (serialOffset >= 9000 && serialOffset <= 9999))
			return super.matchesSerial(fileKeyIp, serialNumber);
		else
			return false;
	}

}
