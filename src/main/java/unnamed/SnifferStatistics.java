/*
 * Collects named counters for a packet sniffer in two maps. One holds a fixed set keyed by the
 * string constants below; the other holds dynamic counters keyed by names the callers supply. The
 * count and record methods go through incrementCounter or addToCounter, which first ask
 * NetworkManager whether the active sniffer collects statistics and do nothing when it does not.
 * Getters read through getCounter, which reports 0 for any key never touched, and summary builds
 * multi-line text with "x of y" ratios. getInstance creates one shared instance on first use, and
 * reset clears all counts and stamps a new start time.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class SnifferStatistics {
	private static final String allowedKey = "allowed";
	private static final String blockedKey = "blocked";
	private static final String loggedKey = "logged";
	private static final String knownKey  = "known";
	private static final String unknownKey = "unknown";
	private static final String usernameKey = "username";
	private static final String noUsernameKey = "no_username";
	private static final String analyzedKey = "analyzed";
	private static final String notAnalyzedKey = "not_analyzed";
	private static final String protocolTcpKey = "protocol_tcp";
	private static final String protocolUdpKey = "protocol_udp";
	private static final String protocolGreKey = "protocol_gre";
	private static final String protocolOtherKey = "protocol_other";
	private static final String protocolTcpIpv4Key = "protocol_tcp_ipv4";
	private static final String protocolTcpIpv6Key = "protocol_tcp_ipv6";
	private static final String protocolUdpIpv4Key = "protocol_udp_ipv4";
	private static final String protocolUdpIpv6Key = "protocol_udp_ipv6";
	private static final String protocolGreIpv4Key = "protocol_gre_ipv4";
	private static final String protocolGreIpv6Key = "protocol_gre_ipv6";
	private static final String clientResponseKey = "clientresponse";
	private static final String timeoutClientResponseKey = "timeout_clientresponse";
	private static final String noClientResponseKey = "no_clientresponse";
	private static final String clientResponseCacheKey = "clientresponse_cache";
	private static final String noClientResponseCacheKey = "no_clientresponse_cache";
	private static final String clientResponseTotalTimeKey = "client_repsonse_totaltime";
	private static final String identifiedPortKey = "identified_port"; 
	private static final String identifiedSignatureKey = "identified_signature";
	private static final String identifiedAppnameKey = "identified_appname";
	private static final String blockedPortKey = "blocked_port";
	private static final String blockedSignatureKey = "blocked_signature";
	private static final String blockedAppnameKey = "blocked_appname";
	private static final String packetProcessingTotalTimeKey = "packet_processing_total_time";
	/**
	 * Not a counter: holds the time in epoch milliseconds of construction or of the last reset,
	 * kept in the same map as the counts.
	 */
	private static final String snifferStartTimeKey	 = "sniffer_start_time";



	/**
	 * Created lazily by getInstance, without locking.
	 */
	private static SnifferStatistics instance = null;

	/**
	 * Holds the fixed counters plus the start time; reset replaces this map rather than clearing
	 * it.
	 */
	private HashMap<String, Long> counters = null;

	/**
	 * Holds counters under caller-chosen names; they are reported only as a whole, through summary
	 * and getDynamicCounters.
	 */
	private HashMap<String, Long> dynamicCounters = null;


	public static SnifferStatistics getInstance(){
		// The first call creates the instance, whose constructor runs reset, so both maps and the
		// start time exist before any count.
		if (instance == null){
			instance = new SnifferStatistics();
		}	
		return instance;
	}

	private SnifferStatistics(){
		reset();
	}

	/***
	 * reset all counters and start again with a clean state
	 */
	public void reset(){
		// New maps replace the old ones, so a map obtained earlier from getDynamicCounters keeps
		// its old counts and no longer sees new ones.
		counters = new HashMap<String, Long>();
		dynamicCounters = new HashMap<String, Long>();
		// reset is not gated by the collect-stats setting, so the start time is stamped even when
		// counting is off.
		initStartTime();
	}	

	private void incrementCounter(String key){
		// Each call looks up the sniffer through NetworkManager. When statistics are off, the key
		// is left untouched and getters keep returning what was counted before.
		if (!NetworkManager.getInstance().getNetwork().snifferGet().isCollectStats()){
			return;
		}
		
		Long counter = counters.get(key);
		// An absent key counts from 0, so the first increment stores 1.
		if (counter == null){
			counter = 0L;
		}

		counter = counter + 1L;
		counters.put(key, counter);
	}

	private void addToCounter(String key, Long addValue){
		if (!NetworkManager.getInstance().getNetwork().snifferGet().isCollectStats()){
			return;
		}

		Long counter = counters.get(key);
		if (counter == null){
			counter = 0L;
		}

		// Sums use plain long addition and wrap on overflow as Java arithmetic does. For example,
		// a stored 40 plus 15 leaves 55.
		counter = counter + addValue;
		counters.put(key, counter);
	}

	/***
	 * count dynamic identified key
	 */
	public void incrementDynamicCounter(String key){
		// Applies the same gate and start-from-zero rule as incrementCounter, but on the dynamic
		// map, so a new name appears on its first count.
		if (!NetworkManager.getInstance().getNetwork().snifferGet().isCollectStats()){
			return;
		}
		
		Long counter = dynamicCounters.get(key);
		if (counter == null){
			counter = 0L;
		}

		counter = counter + 1L;
		dynamicCounters.put(key, counter);
	}
	
	/***
	 * record time for a dynamic identified key
	 */
	public void addToDynamicCounter(String key, Long addValue){
		if (!NetworkManager.getInstance().getNetwork().snifferGet().isCollectStats()){
			return;
		}
		
		Long counter = dynamicCounters.get(key);
		if (counter == null){
			counter = 0L;
		}

		// addValue is unboxed here, so a null argument throws NullPointerException.
		counter = counter + addValue;
		dynamicCounters.put(key, counter);
	}

	/**
	 * Missing keys read as 0 rather than null.
	 */
	private long getCounter(String key){
		Long counter = counters.get(key);
		if (counter == null){
			return 0L;
		}
		return counter;
	}

	public long getDynamicCounter(String key){
		Long counter = dynamicCounters.get(key);
		if (counter == null){
			return 0L;
		}
		return counter;
	}


	/**
	 * The cache counters, both time totals and the start time are not part of this text.
	 */
	public String summary(){
		StringBuffer sb = new StringBuffer();		
		sb.append("logged(").append(getCounter(loggedKey)).append(")").append(",");
		// The total after "of" is allowed plus blocked. With 7 allowed and 3 blocked, the text
		// reads blocked(3 of 10).
		sb.append("blocked(").append(getCounter(blockedKey)).append(" of ").append(getCounter(allowedKey) + getCounter(blockedKey)).append(")").append(",");
		sb.append("contains username(").append(getCounter(usernameKey) ).append(" of ").append(getCounter(usernameKey) + getCounter(noUsernameKey)).append(")").append(",").append("\n");
		// The total adds the no-response and timeout counts: 5 responses, 2 with none and 1
		// timeout print client response(5 of 8).
		sb.append("client response(").append(getCounter(clientResponseKey)).append(" of ").append(getCounter(clientResponseKey) + getCounter(noClientResponseKey) + getCounter(timeoutClientResponseKey)).append(")").append(",");
		sb.append("no response(").append(getCounter(noClientResponseKey)).append(")").append(",");
		sb.append("timeout response(").append(getCounter(timeoutClientResponseKey)).append(")").append(",").append("\n");
		sb.append("known protocols(").append(getCounter(knownKey)).append(" of ").append(getCounter(knownKey) + getCounter(unknownKey)).append(")").append(",");
		// Prints each protocol count followed by their sum; counts of 4/2/0/1 end in =7.
		sb.append("tcp/udp/gre/other(").append(getCounter(protocolTcpKey)).append("/").append(getCounter(protocolUdpKey)).append("/").append(getCounter(protocolGreKey)).append("/").append(getCounter(protocolOtherKey)).append("=").append(getCounter(protocolTcpKey) + getCounter(protocolUdpKey) + getCounter(protocolGreKey) + getCounter(protocolOtherKey)).append(")").append(",");
		// Each ipv4 ratio takes ipv4 plus ipv6 of that protocol as its total; packets counted as
		// other protocols do not enter it.
		sb.append("tcp ipv4(").append(getCounter(protocolTcpIpv4Key)).append(" of ").append(getCounter(protocolTcpIpv4Key) + getCounter(protocolTcpIpv6Key)).append(")").append(",");
		sb.append("udp ipv4(").append(getCounter(protocolUdpIpv4Key)).append(" of ").append(getCounter(protocolUdpIpv4Key) + getCounter(protocolUdpIpv6Key)).append(")").append(",");
		sb.append("gre ipv4(").append(getCounter(protocolGreIpv4Key)).append(" of ").append(getCounter(protocolGreIpv4Key) + getCounter(protocolGreIpv6Key)).append(")").append(",").append("\n");
		sb.append("identified port/signature/appname(").append(getCounter(identifiedPortKey)).append("/").append(getCounter(identifiedSignatureKey)).append("/").append(getCounter(identifiedAppnameKey)).append(")").append(",");
		sb.append("blocked port/signature/appname(").append(getCounter(blockedPortKey)).append("/").append(getCounter(blockedSignatureKey)).append("/").append(getCounter(blockedAppnameKey)).append(")").append(".").append("\n");
		// Dynamic counters are appended in the HashMap's own {name=value} text, in no fixed order.
		sb.append("dynamic stats" + dynamicCounters.toString());

		return sb.toString();
	}

	//--------------------------------------------------------------
	//setter methods
	//--------------------------------------------------------------
	private void initStartTime(){
		// Written directly, bypassing the collect-stats gate; getSnifferStartTime reads it back.
		counters.put(snifferStartTimeKey, System.currentTimeMillis());
	}	

	public void countLogged(){
		incrementCounter(loggedKey);
	}

	public void countUsername(){
		incrementCounter(usernameKey);
	}

	public void countNoUsername(){
		incrementCounter(noUsernameKey);
	}

	public void countClientResponse(){
		incrementCounter(clientResponseKey);
	}

	public void countNoClientResponse(){
		incrementCounter(noClientResponseKey);
	}

	public void countTimeoutClientResponse(){
		incrementCounter(timeoutClientResponseKey);
	}

	public void countClientResponseCache(){
		incrementCounter(clientResponseCacheKey);
	}

	public void countNoClientResponseCache(){
		incrementCounter(noClientResponseCacheKey);
	}	

	/**
	 * Adds an elapsed time to a running total, in whatever unit the caller passes.
	 */
	public void recordClientResponseTime(long time){
		addToCounter(clientResponseTotalTimeKey, time);
	}

	/**
	 * Family totals such as tcp and per-version counts such as tcp_ipv4 are separate counters. The
	 * summary's figures only agree when both are counted.
	 */
	public void countTcp(){
		incrementCounter(protocolTcpKey);
	}
	
	public void countTcpIpv4(){
		incrementCounter(protocolTcpIpv4Key);
	}
	
	public void countTcpIpv6(){
		incrementCounter(protocolTcpIpv6Key);
	}
	

	public void countUdp(){
		incrementCounter(protocolUdpKey);
	}
	
	public void countUdpIpv4(){
		incrementCounter(protocolUdpIpv4Key);
	}
	
	public void countUdpIpv6(){
		incrementCounter(protocolUdpIpv6Key);
	}
	
	public void countGre(){
		incrementCounter(protocolGreKey);
	}	
	
	public void countGreIpv4(){
		incrementCounter(protocolGreIpv4Key);
	}	
	
	public void countGreIpv6(){
		incrementCounter(protocolGreIpv6Key);
	}	
	
	public void countOtherProtocol(){
		incrementCounter(protocolOtherKey);
	}

	public void countKnown(){
		incrementCounter(knownKey);
	}

	public void countUnknown(){
		incrementCounter(unknownKey);
	}
	
	/**
	 * Identified and blocked counts by port, signature or appname are independent counters;
	 * summary prints them side by side without a total.
	 */
	public void countIdentifiedPort(){
		incrementCounter(identifiedPortKey);
	}

	public void countIdentifiedSignature(){
		incrementCounter(identifiedSignatureKey);
	}

	public void countIdentifiedAppname(){
		incrementCounter(identifiedAppnameKey);
	}
	
	public void countBlockedPort(){
		incrementCounter(blockedPortKey);
	}

	public void countBlockedSignature(){
		incrementCounter(blockedSignatureKey);
	}

	public void countBlockedAppname(){
		incrementCounter(blockedAppnameKey);
	}	

	/**
	 * Together, blocked and allowed form the total of the summary's blocked ratio.
	 */
	public void countBlocked(){
		incrementCounter(blockedKey);
	}	

	public void countAllowed(){
		incrementCounter(allowedKey);
	}	

	/**
	 * Adds to a running processing-time total, under the same gate as the counters.
	 */
	public void recordPacketProcessingTime(long time){
		addToCounter(packetProcessingTotalTimeKey, time);
	}	


	//--------------------------------------------------------------
	//getter methods
	//--------------------------------------------------------------

	public long getLogged(){
		// Getters return 0 for counters never incremented, including when collection has been off
		// since the last reset.
		return getCounter(loggedKey);
	}	

	public long getUsername(){
		return getCounter(usernameKey);
	}	

	public long getNoUsername(){
		return getCounter(noUsernameKey);
	}	

	public long getClientResponse(){
		return getCounter(clientResponseKey);
	}	

	public long getNoClientResponse(){
		return getCounter(noClientResponseKey);
	}

	public long getTimeoutClientResponse(){
		return getCounter(timeoutClientResponseKey);
	}

	public long getClientResponseCache(){
		return getCounter(clientResponseCacheKey);
	}

	public long getNoClientResponseCache(){
		return getCounter(noClientResponseCacheKey);
	}

	public long getSystemPhysicalMemory(){
		// Returns SnifferProcessor's user cache size; this class measures no memory.
		return SnifferProcessor.getInstance().getUserCacheSize();
	}

	public long getSystemVirtualMemory(){
		// Returns SnifferProcessor's protocol cache size.
		return SnifferProcessor.getInstance().getProtocolCacheSize();
	}

	public long getClientResponseTotalTime(){
		return getCounter(clientResponseTotalTimeKey);
	}	

	public long getTcp(){
		return getCounter(protocolTcpKey);
	}
	
	public long getTcpIpv4(){
		return getCounter(protocolTcpIpv4Key);
	}
	
	public long getTcpIpv6(){
		return getCounter(protocolTcpIpv6Key);
	}
	
	public long getUdp(){
		return getCounter(protocolUdpKey);
	}
	
	public long getUdpIpv4(){
		return getCounter(protocolUdpIpv4Key);
	}
	
	public long getUdpIpv6(){
		return getCounter(protocolUdpIpv6Key);
	}
	
	public long getGre(){
		return getCounter(protocolGreKey);
	}

	public long getGreIpv4(){
		return getCounter(protocolGreIpv4Key);
	}
	
	public long getGreIpv6(){
		return getCounter(protocolGreIpv6Key);
	}

	public long getOtherProtocol(){
		return getCounter(protocolOtherKey);
	}

	public long getKnown(){
		return getCounter(knownKey);
	}

	public long getUnknown(){
		return getCounter(unknownKey);
	}

	public long getIdentifiedPort(){
		return getCounter(identifiedPortKey);
	}

	public long getIdentifiedSignature(){
		return getCounter(identifiedSignatureKey);
	}

	public long getIdentifiedAppname(){
		return getCounter(identifiedAppnameKey);
	}	
	
	public long getBlockedPort(){
		return getCounter(blockedPortKey);
	}

	public long getBlockedSignature(){
		return getCounter(blockedSignatureKey);
	}

	public long getBlockedAppname(){
		return getCounter(blockedAppnameKey);
	}	

	public long getBlocked(){
		return getCounter(blockedKey);
	}	

	public long getAllowed(){
		return getCounter(allowedKey);
	}	

	public long getPacketProcessingTotalTime(){
		return getCounter(packetProcessingTotalTimeKey);
	}	


	//--------------------------------------------------------------
	//timer methods
	//--------------------------------------------------------------

	public long getSnifferStartTime(){
		// Gives epoch milliseconds from System.currentTimeMillis at construction or the last
		// reset.
		return getCounter(snifferStartTimeKey);
	}
	
	//--------------------------------------------------------------
	//map handling
	//--------------------------------------------------------------
	public Map<String, Long> getDynamicCounters(){
		// Returns the live map, not a copy: later increments show through it, but a reset swaps in
		// a new map that this reference does not follow.
		return dynamicCounters;
	}

}
