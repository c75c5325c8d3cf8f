package unnamed;

/**
 * Holder for browser login limit settings; both operations currently do nothing.
 */
public final class BrowserLoginLimits
{
    private static final String BROWSER_LOGIN_LIMITS_DATA_KEY = "browserLoginLimitsData";

    public void setLoginLimits(String loginLimits)
    {

    }

    public void clearLoginLimits(String sourceId)
    {
       
    }

}
