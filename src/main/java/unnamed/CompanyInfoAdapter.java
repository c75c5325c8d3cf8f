/*
 * Presents this device's licence and company details through the FileIndex interface. Most of its
 * members throw UnsupportedOperationException. The working reads draw on CfsData.cfsConfig,
 * DeviceAddress.fourSerial and cfsCfgMaster.productInfo each time they run. The reporting flag
 * from productInfo decides which modules and names are reported. setOwner writes an audit-log line
 * and stores nothing.
 */
package unnamed;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import wc.cf.server.cfsCfgMaster;

/**
 * Serves one LicenseInfo2 built from local settings and product info. Lookups ignore their
 * argument and build a fresh record each time.
 */
public class CompanyInfoAdapter implements FileIndex {

    private static String adapterName = "CompanyInfoNonCloudAdapter"; 
    
    @Override
    public int countOf(LicenseInfo2 type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int lengthOf(LicenseInfo2 type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int priorityOf(LicenseInfo2 type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public LicenseInfo2 findByName(String name) {
        return buildCompanyInfo();
    }

    /**
     * Copies current values on each call, so a configuration change shows on the next lookup.
     * status is fixed at 0, lastCheck at -1 and additional logons at Integer.MAX_VALUE. Both the
     * reporting and the logfile-download flags take productInfo's reporting setting.
     */
    private LicenseInfo2 buildCompanyInfo() {
        LicenseInfo2 companyInfo = new LicenseInfo2();

        companyInfo.setCompanyId(DeviceAddress.fourSerial.getSerialAsInt());
        companyInfo.setCompanyName(CfsData.cfsConfig.organizationNameGet());
        companyInfo.setSerialNumber(CfsData.cfsConfig.serialNumberGet());

        // The licence state is built for the configured serial, so it is the one returned.
        companyInfo.setSerialNumber(CfsData.cfsConfig.serialNumberGet());
        companyInfo.setStatus(0);
        companyInfo.setPort(CfsData.cfsConfig.portGet());
        // The licence snapshot's expiration Instant is kept as epoch milliseconds, so the snapshot
        // must carry an expiration date.
        companyInfo.setExpirationDate(cfsCfgMaster.productInfo.getLicenseSnapshot().getExpirationDate().toEpochMilli());
        companyInfo.setLastCheck(-1L);
        companyInfo.setReportingEnabled(cfsCfgMaster.productInfo.isReportingEnabled());
        companyInfo.setLogfileDownloadEnabled(cfsCfgMaster.productInfo.isReportingEnabled());
        companyInfo.setAdditionalLogons(Integer.MAX_VALUE);

        return companyInfo;
    }

    @Override
    public LicenseInfo2 findByPath(String path) {
        return buildCompanyInfo();
    }

    @Override
    public void addItem(LicenseInfo2 data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeItem(LicenseInfo2 data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateItem(LicenseInfo2 data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isLocked(LicenseInfo2 data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isHidden(LicenseInfo2 data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    
    @Override
    public boolean isReadOnly(LicenseInfo2 data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<LicenseInfo2> filter2(Predicate<LicenseInfo2> check) {
        // listAll holds exactly one record, so the result is that record, or an empty list when
        // check rejects it.
        return listAll().stream().filter(check).collect(Collectors.toList());
    }

    @Override
    public List<LicenseInfo2> listAll() {
        List<LicenseInfo2> infos = new ArrayList<>();
        infos.add(buildCompanyInfo());
        return infos;

    }

    @Override
    public int[] getCodes() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean exists(String path) {
        // Answers false for every path without looking at it.
        return false;
    }

    /**
     * The path argument is ignored; the result holds one module, or four when reporting is
     * enabled.
     */
    @Override
    public String[] splitPath(String path) {
        ArrayList<String> modules = new ArrayList<>();
        
        //filtering is always on, the reporting modules only if productInfo enables them
        modules.add("filtering");
        
        if (cfsCfgMaster.productInfo.isReportingEnabled()) {
            modules.add("reporting");
            modules.add("logfiledownload");
            modules.add("dashboardcharts");            
        }
        
        return modules.toArray(new String[]{});
    }

    @Override
    public String nameOf(int id) {
        // Ignores id and returns the configured serial number for any value.
        return CfsData.cfsConfig.serialNumberGet();
    }

    @Override
    public boolean hasFlag(int id) {
        return true;
    }

    @Override
    public boolean isSet(int code) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Integer[] parseIds(String serialized, int separator) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void storeIds(String ids, int separator) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteNamed(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTimestamp(long sessionId, String logtime) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setOwner(long ownId, String name) {
        // ownId is read as epoch milliseconds and shown in the system time zone; for example,
        // 60000 is one minute after the Unix epoch. name is not used, and nothing is stored.
        AuditLog.getInstance().log("ActiveDirectoryAgent", AuditLog.LogLevel2.INFO,
                "Last Sync-ed: "
                + Instant.ofEpochMilli(ownId)
                        .atZone(ZoneId.systemDefault()));

    }

    @Override
    public List<String> listNames() {
        ArrayList<String> list = new ArrayList<>();
        
        // Without reporting the list is empty. With it, the list holds one serial taken from
        // DeviceAddress.fourSerial, not the cfsConfig value that nameOf returns.
        if (cfsCfgMaster.productInfo.isReportingEnabled()) {
            list.add(DeviceAddress.fourSerial.getSerialNumber());
        }
        return list;
    }

    @Override
    public NamedCounter openStream(String entry) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public NamedCounter openWriter(String dir) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
