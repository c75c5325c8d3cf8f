/*
 * Builds and reads pairing codes shaped as one server digit, four encoded port digits, a dash,
 * four random digits and a check digit. create looks up the server id, encodes the port, and
 * returns a code already marked valid. parse reverses the encoding and marks the result valid only
 * when the check digit agrees. Server ids map to hosts through a static table filled at class load
 * and shared by every instance; id 1 comes from a system property or a default host. Instances
 * also carry pairing status, run state and an optional host override that getHost prefers.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PairingCode {
	public static final String PAIRING_SERVER_PROPERTY = "wc.config.alternate.pairing.server";
	public static enum PairingStatus {
		NOTPAIRED,
		PAIRED,
		ERROR
	}
	public static enum RunState {
		RUNNING,
		PAUSED
	}
	/**
	 * Keyed by the single server digit that starts each code; putServer can add or replace entries
	 * at any time.
	 */
	private static final Map<Integer,String> SERVERS = new HashMap<Integer, String>();
	private static final String DEFAULT_HOST = "cloud.pairing.example";
	private static final Random RANDOM = new Random();
	/**
	 * Groups are 1 the server digit, 2 the encoded port, 3 the random digits and 4 the check
	 * digit. The whole string must match.
	 */
	private static final Pattern CODE_PATTERN = Pattern.compile("^(\\d)(\\d{4})\\-(\\d{4})(\\d)$");
	static {
		// 0 is reserved to capture errors
		SERVERS.put(0, "INVALID");
		// An unset or empty property falls back to DEFAULT_HOST, so key 1 has a host as soon as
		// the class loads.
		if (null != System.getProperty(PAIRING_SERVER_PROPERTY) && !System.getProperty(PAIRING_SERVER_PROPERTY).isEmpty()) {
			SERVERS.put(1, System.getProperty(PAIRING_SERVER_PROPERTY));			
		} else {
			SERVERS.put(1, DEFAULT_HOST);
		}
	}
	private final String code;
	/**
	 * These defaults describe a code that was never decoded: server 0, port 0, not valid.
	 */
	private int serverId = 0;
	private int port = 0;
	private boolean valid = false;
	private String hostOverride = "";
	private PairingStatus status = PairingStatus.NOTPAIRED;
	private RunState state = RunState.RUNNING;
	public static String getServer(int serverId) {
		return SERVERS.get(serverId);
	}
	public static void putServer(int serverId, String host) {
		SERVERS.put(serverId, host);
	}
	/**
	 * Compares the current entry for key 1, so a putServer(1, ...) call changes the answer.
	 */
	public static boolean isDefaultServer() {
		return SERVERS.get(1).equals("cloud.pairing.example");
	}
	public static PairingCode create(int serverId, int port) {
		int coded;
		int check;
		// Any registered id passes, including 0. parse reads only one server digit, so a round
		// trip works only for ids 0 to 9.
		if (!SERVERS.containsKey(serverId)) {
			throw new IllegalArgumentException("Server Identifier not found");
		}
		// first obfuscate the port
		coded = 9999 - (port - 9000);
		// Example: port 9123 gives 9999 - 123 = 9876. Only ports 9000 to 17999 give exactly four
		// digits here.
		char[] cports = String.valueOf(coded).toCharArray();
		char[] buffer = new char[4];
		int x = 3;
		// Fills buffer from the last slot backwards, reversing the digits: 9876 becomes 6789.
		for (char c : cports) {
			buffer[x--] = c;
		}
		// some nastiness to ensure our random number is a real four digit
		do {
			// nextInt(9999) yields 0 to 9998, so the loop ends with a value from 1000 to 9998.
			coded = RANDOM.nextInt(9999);
		} while (coded < 1000);
		// calculate check digit.  This is a simple sum([server,port,checksum]) % 10
		check = 0;
		// server
		check += serverId;
		// port
		for (char c : buffer) {
			// Adds each port digit: 6+7+8+9 = 30 in the example.
			check += Integer.valueOf(String.valueOf(c));
		}
		// checksum
		for (char c : String.valueOf(coded).toCharArray()) {
			// With server 1 and random 4321, check = 1 + 30 + 10 = 41, so the last digit is 1.
			check += Integer.valueOf(String.valueOf(c));
		}
		// The example becomes 16789-43211.
		String full = String.format("%d%s-%d%d", serverId, new String(buffer), coded, check % 10);
		PairingCode code = new PairingCode(full);
		code.setPort(port);
		code.setServerId(serverId);
		// No check is run here; the check digit was just computed from the same parts.
		code.setValid(true);
		return code;
	}
	public static PairingCode parse(String code) {
		PairingCode pair = new PairingCode(code);
		// A string that does not match keeps the defaults: server 0 (the INVALID entry), port 0
		// and valid false. The raw text is still stored as the code.
		Matcher m = CODE_PATTERN.matcher(code);
		int server;
		int coded;
		String porttext;
		String porttmp;
		int chktmp;
		int check;
		// skip to the end if the regex doesn't match
		if (m.matches()) {
			server = Integer.parseInt(m.group(1));
			coded = Integer.parseInt(m.group(3));
			porttext = m.group(2);
			porttmp = "";
			chktmp = Integer.parseInt(m.group(4));
			
			// The digit is not checked against SERVERS; getHost returns null for a digit with no
			// entry.
			pair.setServerId(server);
			// recalculate the check digit (simple sum of [server,port,checksum] % 10)
			check = 0;
			// server
			check += server;
			// port.  first reverse, adding checksum along the way
			for (char c : String.valueOf(porttext).toCharArray()) {
				// Prepending each char turns 6789 back into 9876 while the digits are summed.
				porttmp = c + porttmp;
				check += Integer.valueOf(String.valueOf(c));
			}
			// checksum
			for (char c : String.valueOf(coded).toCharArray()) {
				check += Integer.valueOf(String.valueOf(c));
			}
			// 9999 - 9876 + 9000 = 9123, which undoes the encoding in create.
			pair.setPort(9999 - Integer.parseInt(porttmp) + ((int) 9000));
			// Only the check digit decides validity; the random group feeds the sum but is not
			// checked otherwise.
			pair.setValid(check % 10 == chktmp);
		}
		return pair;
	}


	public PairingCode(String code) {
		this.code = code;
	}
	public String getCode() {
		return code;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	public boolean isValid() {
		return valid;
	}
	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
	public int getServerId() {
		return serverId;
	}

	public String getHost() {
		// An empty override means none; any non-empty string, even whitespace, replaces the table
		// lookup.
		if (hostOverride.isEmpty()) {
			return SERVERS.get(serverId);
		} else {
			return hostOverride;
		}
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getPort() {
		return port;
	}
	public void setStatus(PairingStatus status) {
		this.status = status;
	}
	public String getHostOverride() {
		return hostOverride;
	}
	public void setHostOverride(String hostOverride) {
		this.hostOverride = hostOverride;
	}
	public PairingStatus getStatus() {
		return status;
	}
	public void setState(RunState state) {
		this.state = state;
	}
	public RunState getState() {
		return state;
	}
	public String getHostPort() {
		return String.format("%s:%d", getHost(), port);
	}
	public String getProxyPrefix() {
		// Removes every dot from the result: host a.b.c with port 9123 gives cloudproxy_abc9123_.
		return String.format("cloudproxy_%s%d_", this.getHost(), this.getPort()).replaceAll("\\.", "");
	}
	@Override
	public String toString() {
		// Reads the table directly, so a host override does not appear in this text.
		return String.format("%s pairing for %s:%d", 
				(valid ? "Valid" : "Invalid"),
				SERVERS.get(serverId),
				port);
	}
	// simple object utility methods
	@Override
	public int hashCode() {
		// Uses the same four fields as equals. Status, run state and the host override play no
		// part. Because all four fields have setters, changing one while the object is a hash key
		// makes it unfindable.
		int hash = 7;
		hash = 37 * hash + Objects.hashCode(this.code);
		hash = 37 * hash + this.serverId;
		hash = 37 * hash + this.port;
		hash = 37 * hash + (this.valid ? 1 : 0);
		return hash;
	}
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// check all the relevant state fields. The code field should pretty much
		// cover everything
		PairingCode other = (PairingCode) obj;
		if (!Objects.equals(this.code, other.code)) {
			return false;
		}
		if (this.serverId != other.serverId) {
			return false;
		}
		if (this.port != other.port) {
			return false;
		}
		if (this.valid != other.valid) {
			return false;
		}

		return true;
	}

	public static void main(String[] args) {
		// Port 16777 encodes as 2222, so the printed code starts with 12222-.
		PairingCode code = PairingCode.create(1, 16777);
		System.out.println(code.getCode());
	}
}
