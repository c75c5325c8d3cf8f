package unnamed;

import wc.utils.logging.logging;

/**
 *
 * KeyCyfinVM - Derived class of LicenseKey to handle activation and business rules
 * for CyFin Host Module
 *
 */
  
public class CyfinVmKey extends LicenseKey {

	private static final String logComponent = "utilKeyCyfinVM";
    
    // ----------------------------------------------------------------------
    // ...                        PUBLIC METHODS                          ...
    // ----------------------------------------------------------------------
    
    public CyfinVmKey() {
        final String methodName = "constructor";

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyfinVmKey.logComponent, methodName, "BEGIN...");
		}

		lastMessage = "Cyfin VM";
		KEY_FACTOR = 17;
		
		// Builds a key for 15 days and decodes it with serial "123", a serial that matchesSerial
		// below passes on to the base check.
		String daysToNow4Keys = generateKeyForDays(15);
		codedKey = daysToNow4Keys;
		decodeKey("123", codedKey);
		// Must stay after decodeKey, so currentKeyIp is read only once the key has been decoded.
		decodeKeyToDateTime(currentKeyIp);

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CyfinVmKey.logComponent, methodName, "END.");
		}
	}
    
    /**
     * Only "123" and serials 9000 to 9999 inclusive reach the base check; "8999" is refused.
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
