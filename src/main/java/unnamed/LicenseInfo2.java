package unnamed;

import java.util.Objects;

/**
 * License fields with defaults. Equality and hashing use only company name and serial number, so
 * licenses differing in limits, dates or type still compare equal.
 */
public class LicenseInfo2
{
    private String companyName = "";
    /**
     * A value of -1 marks company id, user count and port as unset.
     */
    private int companyId = -1;
    private int numberOfUsers = -1;
    private String serialNumber = "";
    private int status = 0;
    private int port = -1;
    /**
     * Until a date or period is set, the expiration date equals the construction time.
     */
    private long expirationDate = System.currentTimeMillis();
    private long lastCheck = 0;
    private String notes = "";
    private boolean reportingEnabled = false;
    private boolean logfileDownloadEnabled = false;
    private int reportingSummaryLimit = 6;
    private int reportingLowLimit = 3;
    private boolean directoryAgentEnabled = false;
    private long featureFlags = 0;
    /**
     * TYPE_DEFAULT has the same value as TYPE_ONE, so a new license reports isTypeOne as true.
     */
    private int licenseType = LicenseInfo2.TYPE_DEFAULT;
    private int additionalLogons = 5;
    private String timezone = "";
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_DEFAULT = 1;

    /**
     * default constructor for the class.
     */
    public LicenseInfo2()
    {
        // empty
    }

    /**
     * return the company name associated with this license.
     */
    public String getCompanyName()
    {
        return this.companyName;
    }

    /**
     * set the company name associated with this license.
     */
    public void setCompanyName(String companyName)
    {
        this.companyName = companyName;
    }

    /**
     * return the company ID associated with this license.
     */
    public int getCompanyId()
    {
        return this.companyId;
    }

    /**
     * set the company ID associated with this license.
     */
    public void setCompanyId(int companyID)
    {
        this.companyId = companyID;
    }

    /**
     * return the number of users specified in this license.
     */
    public int getNumberOfUsers()
    {
        return this.numberOfUsers;
    }

    /**
     * set the number of users specified in this license.
     */
    public void setNumberOfUsers(int numberOfUsers)
    {
        this.numberOfUsers = numberOfUsers;
    }

    /**
     * return the serial number for this license.
     */
    public String getSerialNumber()
    {
        return this.serialNumber;
    }

    /**
     * set the serial number for this license.
     */
    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    /**
     * get the status value of this license.
     */
    public int getStatus()
    {
        return this.status;
    }

    /**
     * set the status value of this license.
     */
    public void setStatus(int status)
    {
        this.status = status;
    }

    /**
     * get the port defined for the license.
     */
    public int getPort()
    {
        return this.port;
    }

    /**
     * set the port defined for the license.
     */
    public void setPort(int port)
    {
        this.port = port;
    }

    /**
     * get the expiration date for this license.
     */
    public long getExpirationDate()
    {
        return this.expirationDate;
    }

    /**
     * set the expiration date for this license.
     */
    public void setExpirationDate(long expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    /**
     * set the license period; the expiration date becomes the start
     * of the current day plus the period. The valid values are
     * as follows:
     *   15d (15 days, evaluation)
     *   1yr (one year)
     *   2yr (two years)
     *   3yr (three years)
     * any other value sets the expiration date to the start of the current day.
     */
    public void setLicensePeriod(String period)
    {
        long expDate = DateUtil.truncateToDay(System.currentTimeMillis());
        // A null period throws NullPointerException from the string switch.
        switch (period)
        {
            case "1yr":
                // A day is 86,400,000 ms, so one year adds 31,536,000,000 ms. The L suffix keeps
                // the product in long, since it exceeds the int range. Years count 365 days, with
                // no leap days.
                expDate += (86400000L * 365); // add one year
                break;

            case "2yr":
                // Two years add 730 days, which is 63,072,000,000 ms.
                expDate += (86400000L * 365 * 2); // add two years
                break;

            case "3yr":
                expDate += (86400000L * 365 * 3); // add three years
                break;

            case "15d":
                // Fifteen days add 1,296,000,000 ms. Only this period touches notes, replacing any
                // existing text with "Evaluation".
                expDate += (86400000L * 15); // add 15 days
                this.setNotes("Evaluation"); // set note to indicate evaluation
                break;

            // The literal "default" and any unknown string leave the expiration at the start of
            // today.
            case "default":
            default:
                break;
        }

        // now apply the results
        this.setExpirationDate(expDate);
    }

    /**
     * get notes associated with this license.
     */
    public String getNotes()
    {
        return this.notes;
    }

    /**
     * set notes associated with this license.
     */
    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    /**
     * get the last check value of this license.
     */
    public long getLastCheck()
    {
        return this.lastCheck;
    }

    /**
     * set the last check value of this license.
     */
    public void setLastCheck(long lastCheck)
    {
        this.lastCheck = lastCheck;
    }

    /**
     * get the reporting enabled flag for the license.
     */
    public boolean isReportingEnabled()
    {
        return this.reportingEnabled;
    }

    /**
     * set the reporting enabled flag for the license.
     */
    public void setReportingEnabled(boolean enabled)
    {
        this.reportingEnabled = enabled;
    }

    /**
     * get the logfile download enabled flag for the license.
     */
    public boolean isLogfileDownloadEnabled()
    {
        return this.logfileDownloadEnabled;
    }

    /**
     * set the logfile download enabled flag for the license.
     */
    public void setLogfileDownloadEnabled(boolean enabled)
    {
        this.logfileDownloadEnabled = enabled;
    }

    /**
     * get the reporting summary limit value for the license.
     */
    public int getReportingSummaryLimit()
    {
        return this.reportingSummaryLimit;
    }

    /**
     * set the reporting summary limit value for the license.
     */
    public void setReportingSummaryLimit(int limit)
    {
        this.reportingSummaryLimit = limit;
    }

    /**
     * get the reporting low limit value for the license.
     */
    public int getReportingLowLimit()
    {
        return this.reportingLowLimit;
    }

    /**
     * set the reporting low limit value for the license.
     */
    public void setReportingLowLimit(int limit)
    {
        this.reportingLowLimit = limit;
    }

    /**
     * get the directory agent enabled flag for the license.
     */
    public boolean isDirectoryAgentEnabled()
    {
        return this.directoryAgentEnabled;
    }

    /**
     * set the directory agent enabled flag for the license.
     */
    public void setDirectoryAgentEnabled(boolean enabled)
    {
        this.directoryAgentEnabled = enabled;
    }

    /**
     * get the feature flag value for the license.
     */
    public long getFeatureFlags()
    {
        return this.featureFlags;
    }

    /**
     * set the feature flag value for the license.
     */
    public void setFeatureFlags(long flags)
    {
        this.featureFlags = flags;
    }


    public int getLicenseType()
    {
        return this.licenseType;
    }

    public void setLicenseType(final int type)
    {
        this.licenseType = type;
    }

    public boolean isTypeTwo()
    {
        // Exact match against the constant, so out-of-range type values answer false to every
        // isType check.
        if (this.licenseType == LicenseInfo2.TYPE_TWO)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isTypeThree()
    {
        if (this.licenseType == LicenseInfo2.TYPE_THREE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isTypeOne()
    {
        if (this.licenseType == LicenseInfo2.TYPE_ONE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isTypeFour()
    {
        if (this.licenseType == LicenseInfo2.TYPE_FOUR)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean hasDirectoryAgent()
    {
        // Type four counts as having a directory agent even when the enabled flag is false.
        return ((this.isTypeFour()) || (this.directoryAgentEnabled));
    }

    public int getAdditionalLogons()
    {
        return this.additionalLogons;
    }

    public void setAdditionalLogons(final int value)
    {
        this.additionalLogons = value;
    }

    public String getTimezone()
    {
        return this.timezone;
    }

    public void setTimezone(final String value)
    {
        this.timezone = value;
    }

    /**
     * returns the current license fields as a single string.
     */
    @Override
    public String toString()
    {
        // The output leaves out lastCheck, notes, featureFlags and licenseType.
        StringBuilder sb = new StringBuilder();

        sb.append("Company_id(").append(this.companyId).append("),");
        sb.append("NumberOfUsers(").append(this.numberOfUsers).append("),");
        sb.append("SerialNumber(").append(this.serialNumber).append("),");
        sb.append("ExpirationDate(").append(this.expirationDate).append("),");
        sb.append("Status(").append(this.status).append("),");
        sb.append("Port(").append(this.port).append("),");
        sb.append("CompanyName(").append(this.companyName).append(")");

        sb.append("ReportingEnabled(").append(this.reportingEnabled).append(")");
        sb.append("ReportingSummaryLimit(").append(this.reportingSummaryLimit).append(")");
        sb.append("ReportingLowLimit(").append(this.reportingLowLimit).append(")");
        sb.append("LogfileDownloadEnabled(").append(this.logfileDownloadEnabled).append(")");
        sb.append("DirectoryAgentEnabled(").append(this.directoryAgentEnabled).append(")");

        sb.append("AdditionalLogons(").append(this.additionalLogons).append(")");
        sb.append("Timezone(").append(this.timezone).append(")");

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a plain LicenseInfo2.
        if (this.getClass() != obj.getClass())
        {
            return false;
        }

        final LicenseInfo2 other = (LicenseInfo2)obj;
        if (!Objects.equals(this.companyName, other.companyName))
        {
            return false;
        }

        if (!Objects.equals(this.serialNumber, other.serialNumber))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields that equals compares, which keeps hashCode consistent
        // with it.
        int hash = 3;
        hash = 11 * hash + Objects.hashCode(this.companyName);
        hash = 11 * hash + Objects.hashCode(this.serialNumber);
        return hash;
    }

    // The same fields under the names the console's account pages use.

    public String getName() { return getCompanyName(); }
    public String getSerial() { return getSerialNumber(); }
    public void setSerial(String serial) { setSerialNumber(serial); }
    public int getCustomerId() { return getCompanyId(); }
    public long getExpiration() { return getExpirationDate(); }
    public void setExpiration(long expiration) { setExpirationDate(expiration); }
    public void setExpirationPeriod(String period) { setLicensePeriod(period); }
    public int getNumUsers() { return getNumberOfUsers(); }
    public void setNumUsers(int users) { setNumberOfUsers(users); }
    public int getAccountType() { return getLicenseType(); }
    public void setAccountType(int type) { setLicenseType(type); }
    public int getAllowedLogons() { return getAdditionalLogons(); }
    public void setAllowedLogons(int logons) { setAdditionalLogons(logons); }
    public String getTimeZone() { return getTimezone(); }
    public void setTimeZone(String zone) { setTimezone(zone); }
    public int getLowLimit() { return getReportingLowLimit(); }
    public void setLowLimit(int limit) { setReportingLowLimit(limit); }
    public int getSummaryLimit() { return getReportingSummaryLimit(); }
    public void setSummaryLimit(int limit) { setReportingSummaryLimit(limit); }
    public boolean isActiveDirectoryEnabled() { return isDirectoryAgentEnabled(); }
    public void setActiveDirectoryEnabled(boolean enabled) { setDirectoryAgentEnabled(enabled); }
    public boolean isDirectoryServiceEnabled() { return isDirectoryAgentEnabled(); }
}
