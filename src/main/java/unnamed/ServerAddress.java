package unnamed;

public final class ServerAddress
{
  // host of the configured server url, without scheme and port
  public static String getHost()
  {

    return CfsData.cfsConfig
      .getUrl()
      .replaceFirst(":\\d+", "")
      .replace("http://", "")
      .replace("https://", "");
  }

  /**
   * With getHost() giving "host" and port 8080, this returns "host:8080".
   */
  public static String getHostWithPort(int port)
  {

    return getHost() + ":" + port;
  }

  public static String getDefaultUrl()
  {
    return CfsData.cfsConfig.getUrlForPort(9090);
  }
}
