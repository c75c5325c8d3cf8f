/*
 * Mutable holder for one request's timestamps and response details, filled through setters and
 * read by the health metrics. Every timestamp starts at -1, which the metric extractors treat as
 * unset, so a duration is measured only when both of its ends were set. The object can be copied,
 * or reused after reset.
 */
package unnamed;

/**
 * Bean object storing various components of the request timing information
 */
public class RequestTiming {
  /**
   * -1 marks a timestamp that was never set, and the getters return it unchanged.
   */
  private long startTime = -1;
  private long queueTime = -1;
  private long authTime = -1;
  private long dnsStart = -1;
  private long dnsEnd = -1;
  private long connectStart = -1;
  private long connectEnd = -1;
  private long processEnd = -1;
  private long handshakeStart = -1;
  private long completeTime = -1;
  private String url;
  private String userAgent;
  private String clientHost;
  private long responseSize;
  private int statusCode;
  private long bytesSent;

  public RequestTiming() {
  }

  /**
   * Copies every field except clientHost, which stays null in the copy.
   */
  public RequestTiming(final RequestTiming timing) {
    this.startTime = timing.startTime;
    this.queueTime = timing.queueTime;
    this.authTime = timing.authTime;
    this.dnsStart = timing.dnsStart;
    this.dnsEnd = timing.dnsEnd;
    this.connectStart = timing.connectStart;
    this.connectEnd = timing.connectEnd;
    this.processEnd = timing.processEnd;
    this.handshakeStart = timing.handshakeStart;
    this.completeTime = timing.completeTime;
    this.url = timing.url;
    this.userAgent = timing.userAgent;
    this.responseSize = timing.responseSize;
    this.statusCode = timing.statusCode;
    this.bytesSent = timing.bytesSent;
  }

  /**
   * Puts the timestamps back to -1 and the url, status and bytes sent back to their start values.
   * userAgent, clientHost and responseSize keep the previous request's values.
   */
  public void reset() {
    startTime = -1;
    queueTime = -1;
    authTime = -1;
    dnsStart = -1;
    dnsEnd = -1;
    connectStart = -1;
    connectEnd = -1;
    processEnd = -1;
    handshakeStart = -1;
    completeTime = -1;
    url = null;
    statusCode = 0;
    bytesSent = 0;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getQueueTime() {
    return queueTime;
  }

  public void setQueueTime(long queueTime) {
    this.queueTime = queueTime;
  }

  public long getAuthTime() {
    return authTime;
  }

  public void setAuthTime(long authTime) {
    this.authTime = authTime;
  }

  public long getHandshakeStart() {
    return handshakeStart;
  }

  public void setHandshakeStart(long handshakeStart) {
    this.handshakeStart = handshakeStart;
  }

  public long getCompleteTime() {
    return completeTime;
  }

  public void setCompleteTime(long completeTime) {
    this.completeTime = completeTime;
  }

  public long getDnsStart() {
    return dnsStart;
  }

  public void setDnsStart(long dnsStart) {
    this.dnsStart = dnsStart;
  }

  public long getDnsEnd() {
    return dnsEnd;
  }

  public void setDnsEnd(long dnsEnd) {
    this.dnsEnd = dnsEnd;
  }

  public long getConnectStart() {
    return connectStart;
  }

  public void setConnectStart(long connectStart) {
    this.connectStart = connectStart;
  }

  public long getConnectEnd() {
    return connectEnd;
  }

  public void setConnectEnd(long connectEnd) {
    this.connectEnd = connectEnd;
  }

  public long getProcessEnd() {
    return processEnd;
  }

  public void setProcessEnd(long processEnd) {
    this.processEnd = processEnd;
  }

  public void setResponseSize(long size) {
    this.responseSize = size;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public long getResponseSize() {
    return responseSize;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public long getBytesSent() {
    return bytesSent;
  }

  /**
   * clientHost has no getter and is left out of the copy constructor, reset and toString.
   */
  public void setClientHost(String clientHost) {
    this.clientHost = clientHost;
  }

  public void setBytesSent(long bytesSent) {
    this.bytesSent = bytesSent;
  }

  @Override
  public String toString() {
    // Joins the fields with commas in declaration order and prints a null as "null". clientHost is
    // left out, so the line always has fifteen values.
    return this.startTime + "," + this.queueTime + "," + this.authTime + "," + this.dnsStart + "," + this.dnsEnd + "," + this.connectStart + "," + this.connectEnd + "," + this.processEnd + "," + this.handshakeStart + "," + this.completeTime + "," + this.url + "," + this.userAgent + "," + this.responseSize + "," + this.statusCode + "," + this.bytesSent;
  }
}
