/*
 * Administers MSP customer records together with their licenses and root logins, returning JSON
 * strings. Records come from the id registry and are converted to and from JSON by one shared
 * serializer. Each MSP reaches its own license through getRootCompany() converted to a serial
 * string, and reaches its member companies through getCompanyIdsOfMsp. Creation, update, deletion
 * and company enable/disable go through the config accessor of DeviceAddress.zeroSerial. Lookup
 * failures and most JSON errors propagate to the caller.
 */
package wc.jetty.jal.cloud;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LoginAccount;
import unnamed.DeviceAddress;
import unnamed.AppLogger;
import unnamed.CompanyContactSerializer;
import unnamed.LicenseInfo2;
import unnamed.DataRuntimeException;
import unnamed.LoginAuditLog;
import unnamed.CustomerAccount;
import unnamed.ServiceLocator;
import unnamed.WavecrestCloudFacade;
import unnamed.AccountStore;

/**
 * MSPInformation abstract.
 */
public class MSP {
    /**
     * One serializer instance is shared by every method, for both fromJson and toJson.
     */
    private final static CompanyContactSerializer SERIALIZER = new CompanyContactSerializer();

    /**
     * Retrieve the listing of MSPs in JSON format. Example:
     * <pre>
     * {
     *     "msps": [
     *         { ... }
     *     ],
     *     "success": true
     * }
     * </pre>
     * @return the listing.
     */
    public String getAllMSPs() throws JSONException {
        // Every record in the id registry is serialized into the "msps" array.
        JSONObject jobj = new JSONObject();
        List<CustomerAccount> companies = ServiceLocator.getIdRegistry().listAll();
        JSONArray jarry = new JSONArray();
        for (CustomerAccount mspInfo : companies)
            jarry.put(SERIALIZER.toJson(mspInfo));
        jobj.put("msps", jarry);
        jobj.put("success", true);
        return jobj.toString();
    }

    /**
     * Add a new MSP.
     * @param jsonStr the JSON string
     * @return the JSON string for the MSP info.
     * @throws JSONException the error.
     */
    public String addMSP(String jsonStr) throws JSONException {
        // The request is parsed once. The serializer reads the MSP fields from it, and
        // "allowedlogons" is read from the same object.
        JSONObject inJson = new JSONObject(jsonStr);

        CustomerAccount mspInfo = SERIALIZER.fromJson(inJson);

        LicenseInfo2 cl = new LicenseInfo2();
        cl.setCompanyName(mspInfo.getCompanyName());
        // The new license takes the next serial number from WavecrestAdministration.
        cl.setSerialNumber(Integer.toString(WavecrestAdministration.getNextAvailableSerialNumber()));
        cl.setLicenseType(3); // MSP license type
        // Without "allowedlogons" the license keeps whatever allowance LicenseInfo2 starts with.
        if(inJson.has("allowedlogons")) {
            cl.setAdditionalLogons(inJson.getInt("allowedlogons"));
        }

        // The MSP's root login is built from the record's email and contact name. Because it is
        // root, the logon listing shows it as neither deletable nor editable.
        LoginAccount a = new LoginAccount();
        a.setEmail(mspInfo.getEmailAddress());
        a.setLastName(mspInfo.getContactName());
        a.setRoot(true);
        a.setAccountType("cloudadmin");

        JSONObject json = new JSONObject();
        try {
            // The record returned by createMsp is merged back, so the reply reflects the stored
            // MSP rather than only the request. A CustomerException produces an "error" array
            // whose single entry holds the exception text in "msg".
            mspInfo.mergeFrom(ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).createMsp(cl, a, mspInfo));
            json = SERIALIZER.toJson(mspInfo);
            json.put("success", true);
        } catch(WavecrestCloudFacade.CustomerException ce) {
            JSONArray error = new JSONArray();
            JSONObject jo = new JSONObject();
            jo.put("msg", ce.toString());
            error.put(jo);
            json.put("error", error);
        }
        return json.toString();
    }

    /**
     * Delete the MSP with the given key.
     * @param msp_key the key.
     * @throws JSONException as needed.
     */
    public String deleteMSP(int msp_key) throws JSONException {
        JSONObject jo = new JSONObject();
        // The record is looked up by key, and a missing key surfaces as an exception from the
        // lookup or its use.
        CustomerAccount mspInfo = ServiceLocator.getIdRegistry().getById(msp_key);
        ServiceLocator.getDefaultAccess().getLicense(Integer.toString(mspInfo.getRootCompany()));
        // Removal is delegated to the config accessor by key; the reply is success whenever no
        // exception is thrown.
        ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).deleteMsp(msp_key);
        jo.put("success", true);
        return jo.toString();
    }

    /** 
     * Retrieve MSP info in JSON format, together with its logon counts and last interface logon.
     * Example:
     * <pre>
     * {
     *  "lastinterfacelogon": false,
     *  "allowedlogons": 4,
     *  "usedlogons": 1,
     *  "success": true,
     *  ...
     * }
     * </pre>
     * @param msp_key the MSP key.
     * @return the info in json format.
     * @throws JSONException the error.
     */
    public String getMSPInfo(int msp_key) throws JSONException {
        // Combines the serialized record with license figures reached through the MSP's root
        // company id.
        CustomerAccount mspInfo = ServiceLocator.getIdRegistry().getById(msp_key);
        JSONObject json = SERIALIZER.toJson(mspInfo);

        LicenseInfo2 cl = ServiceLocator.getDefaultAccess().getLicense(Integer.toString(mspInfo.getRootCompany()));
        LoginAuditLog lastLogon = ServiceLocator.getLoginAuditStore().findEntry(cl.getSerialNumber());
        getRemainingLogons(cl.getSerialNumber());
        // When no login audit entry exists, "lastinterfacelogon" is false; otherwise it is the
        // formatted time of the last access.
        json.put("lastinterfacelogon", null == lastLogon ? false : Configs.formateDateTime(lastLogon.getAccessDate().getTime()));
        json.put("allowedlogons", cl.getAdditionalLogons());
        // "usedlogons" counts the accounts stored under the MSP's own serial only, not those of
        // its companies.
        json.put("usedlogons",  ServiceLocator.getAccountStore().countByKey(cl.getSerialNumber()));
        json.put("success", true);
        return json.toString();
    }

    /**
     * Update the MSPs info. Expects the MSP as JSON, including its key and an "email" entry.
     * @param msp_data the new data.
     * @return success or an error with error array if external exception
     * gets thrown. For example:
     * <pre>
     * {
     *     "error": [
     *         {
     *            "msg": "..."
     *         }
     *     ]
     * }
     * </pre>
     * @throws JSONException the error.
     */
    public String updateMSP(String msp_data) throws JSONException {
        JSONObject companyInfo = new JSONObject(msp_data);

        // The key comes from the serialized fields, and the value -1 is treated as a missing key.
        CustomerAccount mspInfo = SERIALIZER.fromJson(companyInfo);

        JSONObject json = new JSONObject();
        if (-1 == mspInfo.getIdentifier()) {
            json.put("error", "Invalid MSP key");
        } else {
            // The stored record is merged with the request and then drives the updates that
            // follow.
            CustomerAccount curMSPInfo = ServiceLocator.getIdRegistry().getById(mspInfo.getIdentifier());
            curMSPInfo.mergeFrom(mspInfo);
            LicenseInfo2 license = ServiceLocator.getDefaultAccess()
                    .getLicense(Integer.toString(curMSPInfo.getRootCompany()));
            // The license name and the root login's contact name are kept in step with the merged
            // record before one combined update call.
            license.setCompanyName(curMSPInfo.getCompanyName());
            LoginAccount ar = ServiceLocator.getAccountStore().findRootLogin(license.getSerialNumber());
            ar.setLastName(curMSPInfo.getContactName());
            // The email is read directly from the request and is required; a missing "email"
            // throws JSONException to the caller.
            String emailAddress = companyInfo.getString("email");

            try {
                ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).updateMsp(emailAddress, license, ar, curMSPInfo);
                json.put("success", true);
            } catch (DataRuntimeException ce) {
                JSONArray error = new JSONArray();
                JSONObject jo = new JSONObject();
                jo.put("msg", ce.toString());
                error.put(jo);
                json.put("error", error);
            }
        }
        return json.toString();
    }

    /**
     * Convenience method to change the status of the MSP and its companies. Status should always enabled or disabled.
     * @param msp_key the customer
     * @param status the status
     * @return success.
     * @throws JSONException if error occurs.
     */
    private String changeMSPStatus(int msp_key, int status) throws JSONException {
        CustomerAccount mspInfo = ServiceLocator.getIdRegistry().getById(msp_key);
        // If the status is already the requested one, nothing is stored, but the reply is still
        // success.
        if(mspInfo.getStatus() != status) {
            mspInfo.setStatus(status);
            ServiceLocator.getIdRegistry().update(mspInfo);
            LicenseInfo2 cl = ServiceLocator.getDefaultAccess()
                    .getLicense(Integer.toString(mspInfo.getRootCompany()));
            // The license is saved only when its company id is not -1.
            if(cl.getCompanyId() != -1) {
                // status 2 is disabled; the license marks disabled with 1
                cl.setStatus(status == 2 ? 1 : 0);
                ServiceLocator.getDefaultAccess().saveLicense(cl);
            }

            // Each linked company is disabled for status 2 and enabled for any other status.
            for(int companyId : ServiceLocator.getIdRegistry().getCompanyIdsOfMsp(msp_key)) {
                if(status == 2) {
                    ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).disableCompany(Integer.toString(companyId));
                } else {
                    ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).enableCompany(Integer.toString(companyId));
                }
            }
        }

        JSONObject json = new JSONObject();
        json.put("success", true);
        return json.toString();
    }

    /**
     * Enable the MSP.
     * @param msp_key the key.
     * @return success.
     */
    public String enableMSP(int msp_key) throws JSONException {
        // Status 1 means enabled for the MSP record.
        return changeMSPStatus(msp_key, 1);
    }

    /**
     * Disable the MSP. Same as enable.
     * @param msp_key the key.
     * @return success.
     */
    public String disableMSP(int msp_key) throws JSONException {
        // Status 2 means disabled and cascades to the license and all linked companies.
        return changeMSPStatus(msp_key, 2);
    }

    /**
     * Reset the MSP password. Queue an email with the new e-mail and generate a new password.
     * @param msp_key the msp
     * @return success.
     */
    public String resetMSPPassword(int msp_key) throws JSONException {
        CustomerAccount mspInfo = ServiceLocator.getIdRegistry().getById(msp_key);
        LicenseInfo2 license = ServiceLocator.getDefaultAccess().getLicense(Integer.toString(mspInfo.getRootCompany()));
        // The root login is found through the serial of the MSP's license, so the reset targets
        // the account created by addMSP.
        LoginAccount a = ServiceLocator.getAccountStore().findRootLogin(license.getSerialNumber());

        JSONObject jo = new JSONObject();
        if(a != null) {
            // A new password is generated and the forgot-password email is queued to the root
            // login's address.
            ServiceLocator.getAccountStore().applyPasswordGenerator(a, AccountStore.PASSWORD_GENERATOR);
            if (!ServiceLocator.getAccessPolicy().queueForgotPasswordEmail(a.getEmail())) {
                jo.put("error", "Unble to queue email");
            } else {
                jo.put("success", "1");
            }
        } else {
            jo.put("error", "Unable to find account");
        }
        // When no error was recorded, "success" is replaced with boolean true, so the "1" set
        // above never reaches the caller.
        if (!jo.has("error")) {
            jo.put("success", true);
        }
        return jo.toString();
    }

    /**
     * Gets a listing of all of the existing account data so that the javascript can cycle through and check if what
     * is being added is unique.
     * @return the data in JSON: emails - array of email addresses, time: hour to show on startup, ampm: am or pm
     * indicator.
     */
    public String defaultData() throws JSONException {
        JSONObject jo = new JSONObject();

        // The start time is always 12 am; only the email list varies.
        jo.put("time", "12");
        jo.put("ampm", "am");

        // Get all accounts and read email addresses into list
        List<LoginAccount> accounts = ServiceLocator.getAccountStore().listAll();
        JSONArray emailAddresses = new JSONArray();
        for(LoginAccount a : accounts) {
            emailAddresses.put(a.getEmail());
        }
        jo.put("emails", emailAddresses);
        jo.put("success", true);
        return jo.toString();
    }

    /**
     * Return a listing of companies which belong to the MSP with the given serial number.
     * @param msp_serial the MSP's serial number.
     * @return the list.
     * @throws JSONException the error.
     */
    public String getCompaniesForMsp(String msp_serial) throws JSONException {
        CustomerAccount mspInfo = ServiceLocator.getIdRegistry().getByName(msp_serial);
        List<Integer> companyIds = ServiceLocator.getIdRegistry()
                .getCompanyIdsOfMsp(mspInfo.getIdentifier());
        JSONObject json = new JSONObject();
        JSONArray companies = new JSONArray();
        for(int id : companyIds) {
            LicenseInfo2 license = ServiceLocator.getDefaultAccess()
                    .getLicense(Integer.toString(id));
            // skip disabled licenses
            if(license.getStatus() == 1) continue;;

            JSONObject company = new JSONObject();
            company.put("serial", license.getSerialNumber());
            // The organisation name comes from each company's customer data, addressed by that
            // company's serial.
            company.put("orgname", ServiceLocator.getDataValue(DeviceAddress.ofSerial(license.getSerialNumber()),
                    ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME"));
            companies.put(company);
        }
        json.put("companies", companies);
        json.put("success", true);
        return json.toString();
    }

    /**
     * Update the MSP's CL2 interface details. The "cust" entry holds the MSP key and is replaced by the
     * MSP's root company before the update.
     * @param data the data
     * @return the result of the update.
     */
    public String updateInterfaceDetails(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        // "cust" arrives as an MSP key and is replaced with the MSP's root company id before the
        // request is forwarded.
        CustomerAccount mspInfo = ServiceLocator.getIdRegistry().getById(json.getInt("cust"));
        json.put("cust", mspInfo.getRootCompany());
        return new WavecrestAdministration().updateInterfaceDetails(json.toString());
    }

    /**
     * Get all logon information for an MSP as json. Example:
     * <pre>
     * {
     *  "accounts": [
     *    {
     *      "serial":"1102146",
     *      "orgname":"MSP",
     *      "allowedlogons":1,
     *      "usedlogons":1
     *    },
     *    {
     *      "serial":"1102205",
     *      "orgname":"Company Test",
     *      "allowedlogons":3,
     *      "usedlogons":0
     *    }
     *  ],
     *  "success": true
     * }
     * </pre>
     * @param serial the MSP's serial number.
     * @return the logon information.
     * @throws JSONException the error.
     */
    public String getRemainingLogons(String serial) throws JSONException {
        JSONObject object = new JSONObject();
        try {
            CustomerAccount mspInfo = ServiceLocator.getIdRegistry().getByName(serial);
            List<Integer> companyIds = ServiceLocator.getIdRegistry()
                    .getCompanyIdsOfMsp(mspInfo.getIdentifier());
            // The MSP's own root company is appended, so its license entry appears after those of
            // its companies.
            companyIds.add(mspInfo.getRootCompany());
            JSONArray accounts = new JSONArray();
            for(int id : companyIds) {
                LicenseInfo2 license = ServiceLocator.getDefaultAccess()
                        .getLicense(Integer.toString(id));
                // skip disabled licenses
                if(license.getStatus() == 1) continue;

                JSONObject j = new JSONObject();

                j.put("serial", license.getSerialNumber());
                // Companies use the COMPANYNAME value from their customer data, while the
                // type-three MSP license uses its own company name.
                if(!license.isTypeThree()) {
                    j.put("orgname", ServiceLocator.getDataValue(DeviceAddress.ofSerial(license.getSerialNumber()),
                            ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME"));
                } else {
                    j.put("orgname", license.getCompanyName());
                }
                j.put("allowedlogons", license.getAdditionalLogons());
                j.put("usedlogons", ServiceLocator.getAccountStore().countByKey(license.getSerialNumber()));
                accounts.put(j);
            }

            object.put("accounts", accounts);
            object.put("success",true);
        } catch (Exception e) {
            object.put("error", "Unable to evaluate remaining logons");
            if(AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().logError("MSP", "getRemainingLogons", e);
            }
        }
        return object.toString();
    }
}
