/*
 * Decodes a header record with utilBase64 and splits the result on '|' into name, version and
 * token, plus an optional fourth field that sets the enabled flag; the getters only return what
 * the constructor parsed.
 */
package unnamed;

import wc.utils.utilBase64;

public class ClientHeaderRecord {

	private String clientName;
	private String clientVersion;
	private String clientToken;
	private boolean enabled;

	public ClientHeaderRecord(String headerRecord) throws IllegalArgumentException {
		String decryptedHeaderRecord = utilBase64.decode(headerRecord, true);
		String[] fields = decryptedHeaderRecord.split("\\|");
		// String.split drops trailing empty fields, so a decoded "a|b|" yields two fields and is
		// rejected here.
		if(fields.length < 3){
			throw new IllegalArgumentException("Invalid Client Header Record: " + headerRecord + ". Decrypted: " + decryptedHeaderRecord);
		} else {
			clientName = fields[0];
			clientVersion = fields[1];
			clientToken = fields[2];
			if(fields.length > 3) {
				// Only the exact text "1" enables the record; any other value, or no fourth field,
				// leaves it disabled.
				enabled = "1".equals(fields[3]);
			} else {
				enabled = false;
			}
		}
	}

	public String getClientName(){
		return this.clientName;
	}

	public String getClientVersion(){
		return this.clientVersion;
	}

	public String getClientToken(){
		return this.clientToken;
	}

	public boolean isEnabled(){
		return this.enabled;
	}

}
