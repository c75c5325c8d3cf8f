/*
 * Manages the logon accounts of one serial number and returns every result as a JSON string. Each
 * method reads or writes accounts through ServiceLocator stores and reports JSON or SQL failures
 * as an "error" entry rather than throwing. Behaviour depends on the context from getIdent(). The
 * default serial has no group access lists. A non-default serial whose license is not type three
 * keeps one access list per login in its own category store. A type-three license spreads access
 * lists across the stores of every company linked to it. Add, edit and delete also enqueue a
 * visualizer job when logins are not email-based and the visualizer is enabled.
 */
package wc.jetty.jal.cloud;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LoginAccount;
import unnamed.DeviceAddress;
import unnamed.AccountStore;
import unnamed.AppLogger;
import unnamed.AccountService;
import unnamed.DataRuntimeException;
import unnamed.DeleteVisualizerUserJob;
import unnamed.GaiDirectInterfaceWrapper;
import unnamed.GroupAccessList;
import unnamed.LogonUpdateJob;
import unnamed.MailSender;
import unnamed.CustomerAccount;
import unnamed.ServiceLocator;
import unnamed.SqlQueryException;
import unnamed.VisualizerLogonCreateJob;

import wc.browser.accounts.JobQueueDataVisualizerLogonsJob;
import wc.cf.server.cfsCfgMaster;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;

/**
 * Handler for interacting with access store for the given serial number.
 */
public class LogonAccounts extends AbstractCloudBase {

    /***
     * @param serialNumber the login context.
     */
    public LogonAccounts(String serialNumber) {
        // The serial number is handed to the base class, which supplies the getIdent() context
        // that every method here branches on.
        super(serialNumber);
    }

    /**
     * Get the listing of access accounts as a JSON string. Example:
     * <pre>
     * {
     *  accounts: [
     *  {
     *    loginid: 1231,
     *    login: login,
     *    email: email,
     *    isadmin: 1|0,
     *    editable: 1|0,
     *    deletable: 1|0
     *   },
     *   ...
     *  ]
     * }
     * </pre>
     * @return the JSON.
     */
    public String getAccountListing(String username) {
        // Both branches build one JSON object per account and sort the objects case-insensitively
        // by their "login" value before adding them. The array is therefore ordered alphabetically
        // regardless of store order.
        try {
            JSONObject jobj = new JSONObject();
            JSONArray accounts = new JSONArray();

            // Retrieve this CL2's accounts
            if(!getIdent().isDefaultSerial()
                    && !ServiceLocator.getDefaultAccess().findLicense(getIdent().getSerialNumber())
                        .isTypeThree()) {
                // Accounts are found by starting from the access lists in this serial's category
                // store, so an account without an access list is not listed. Login ids that no
                // longer resolve are dropped by the null filter, accounts of other serials are
                // dropped, and accounts whose first name is "report_viewer" are hidden.
                ServiceLocator.getCategoryStore(getIdent()).getAll().stream().map(m ->
                        ServiceLocator.getAccountStore().getById(m.getLoginId())).filter(Objects::nonNull)
                        .filter(a -> a.getSerialNumber().equals(getIdent().getSerialNumber()))
                        .filter(a -> !a.getFirstName().equals("report_viewer")).map(a -> {
                            JSONObject json = new JSONObject();
                            json.put("loginid", a.getLoginId());
                            // The visible login is the email when logins are email-based;
                            // otherwise it is the first name, which serves as the user name.
                            json.put("login", cfsCfgMaster.productInfo.isEmailLogin() ? a.getEmail() : a.getFirstName());
                            json.put("email", a.getEmail());
                            // The check is a substring match, so both "admin" and "cloudadmin"
                            // give 1.
                            json.put("isadmin", a.getAccountType().contains("admin") ? 1 : 0);
                            json.put("editable", 1);
                            // Root accounts and the caller's own account cannot be deleted. The
                            // caller is matched exactly by email or case-insensitively by first
                            // name; for example, username "Bob" blocks deleting an account whose
                            // first name is "bob".
                            json.put("deletable", !a.isRoot() && !a.getEmail().equals(username)
                                    && !a.getFirstName().equalsIgnoreCase(username) ? 1 : 0);
                            return json;
                        })
                        .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getString("login"), b.getString("login")))
                        .forEach(j -> accounts.put(j));
            } else {
                // Here every account stored under the serial is listed directly, with no
                // access-list filtering, and the login shown is always the email.
                ServiceLocator.getAccountStore().listBySerialNumber(getIdent().getSerialNumber()).stream().map(a -> {
                    JSONObject json = new JSONObject();
                    json.put("loginid", a.getLoginId());
                    json.put("login", a.getEmail());
                    json.put("email", a.getEmail());
                    json.put("isadmin", a.getAccountType().contains("admin") ? 1 : 0);
                    // In this branch the root account is also marked as not editable.
                    json.put("editable", a.isRoot() ? 0 : 1);
                    // Here the caller is recognised by exact email match only.
                    json.put("deletable", !a.isRoot() && !a.getEmail().equals(username) ? 1 : 0);
                    return json;
                })
                        .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getString("login"), b.getString("login")))
                        .forEach(j -> accounts.put(j));
            }

            jobj.put("accounts", accounts);
            jobj.put("success", "true");
            return jobj.toString();
        } catch (JSONException e) {
            // A JSON failure yields a fixed error message instead of a partial listing.
            return "{\"error\":\"Unable to generate JSON\"}";
        } catch (SqlQueryException sqe) {
            // The SQL exception's text becomes the error value.
            return "{\"error\":\"" + sqe + "\"}";
        }
    }

    /**
     * Add a logon account with the given account name, type (admin, or op), email, homedir, and authType.
     * Error will be sent in the form of:
     * <pre>
     * {
     *    error:xxx
     * }
     * </pre>
     * @param json the json string
     * @return the JSON string.
     */
    public String addAccessAccount(String json) {
        try {
            JSONObject newJson = new JSONObject(json);

            // Any existing account with this email blocks the add, whatever serial that account
            // belongs to.
            if(ServiceLocator.getAccountStore().lookup(newJson.getString("email"))!=null) {
                return "{\"error\":\"Invalid E-Mail address\"}";
            }
            if(!cfsCfgMaster.productInfo.isEmailLogin()) {
                // User-name uniqueness matters only when logins use names, so it is checked only
                // in that mode.
                if (ServiceLocator.getAccountStore().findByUsername(newJson.getString("acctname")) != null) {
                    return "{\"error\":\"User name already exists\"}";
                }
            }
            // The new account must fit within the license's additional-logon allowance. For
            // example, with an allowance of 3, two existing accounts give 3 < 3, which is false,
            // so the add is allowed; three existing accounts give 3 < 4, so it is refused.
            if(ServiceLocator.getDefaultAccess().findLicense(getIdent().getSerialNumber())
                    .getAdditionalLogons() < ServiceLocator.getAccountStore()
                    .countByKey(getIdent().getSerialNumber()) + 1) {
                return "{\"error\":\"Additional logon account limit reached.\"}";
            }
            // The home directory is validated only when supplied; when it is absent, "-" is stored
            // later.
            if(newJson.has("homedir") && !cfsCfgMaster.productInfo
                    .allowedPathFilter().test(newJson.getString("homedir"))) {
                JSONObject errors = new JSONObject();
                errors.put("error", String.format("Path %s not allowed.", newJson.getString("homedir")));
                return errors.toString();
            }

            LoginAccount a = new LoginAccount();

            // The default serial uses "admin"/"operator" and other serials use
            // "cloudadmin"/"cloudoperator". Any "type" other than "admin" (case-insensitive)
            // becomes an operator, and a missing "type" throws JSONException, which ends in the
            // JSON error reply.
            if(getIdent().isDefaultSerial()) {
                if(newJson.getString("type").equalsIgnoreCase("admin")) {
                    a.setAccountType("admin");
                } else {
                   a.setAccountType("operator");
                }
            } else {
                if(newJson.getString("type").equalsIgnoreCase("admin")) {
                    a.setAccountType("cloudadmin");
                } else {
                    a.setAccountType("cloudoperator");
                }
            }
            a.setSerialNumber(getIdent().getSerialNumber());
            a.setEmail(newJson.getString("email"));
            // Without "acctname" the first name falls back to the email.
            a.setFirstName(newJson.optString("acctname", newJson.getString("email")));
            a.setCompanyName(newJson.optString("homedir", "-"));

            // Only "ad" in any case gives "AD"; a missing or any other authtype gives "NO AD".
            // getAccount and editAccessAccount read this field back the same way.
            switch(newJson.optString("authtype", "noad").toLowerCase()) {
                case "ad":
                    a.setCustomerName("AD");
                    break;
                default:
                    a.setCustomerName("NO AD");
                    break;
            }
            // optString yields an empty string when "twofactor" is absent.
            a.setTwoFactorAuth(newJson.optString("twofactor"));
            a.setRoot(false);

            // Send welcome email
            boolean sendEmail = Boolean.parseBoolean(System.getProperty("wc.logonaccounts.add.sendemail", "true"));
            // When the system property is false, the store receives a generator that returns one
            // fixed password instead of a generated one. The id returned by addLogin is narrowed
            // to int and used as the login id of the access lists created below.
            int logonid = (int) ServiceLocator.getAccountStore()
                    .addLogin(a, sendEmail ? AccountStore.PASSWORD_GENERATOR : u -> "password");
            if(sendEmail) {
                // A failure to queue the welcome email is only logged; the account stays created.
                if(!ServiceLocator.getAccessPolicy().queueLogonAccountEmail(a.getEmail())) {
                    if(logging.getInstance().perrReady()) {
                        logging.getInstance().perr("LogonAccounts", "addAccessAccount",
                                "Unable to queue email for " + a.getEmail());
                    }
                }
            }

            // Create access list for new user if the super user is a CL2
            if(!getIdent().isDefaultSerial()
                    && !ServiceLocator.getDefaultAccess().findLicense(getIdent().getSerialNumber()).isTypeThree()) {
                // A non-empty "groups" array restricts the login to those group ids. Otherwise the
                // login gets the root uid with all groups allowed.
                GroupAccessList accessList = new GroupAccessList();
                accessList.setLoginId(logonid);
                if(newJson.has("groups") && newJson.getJSONArray("groups").length() > 0) {
                    JSONArray groupIds = newJson.getJSONArray("groups");
                    for (int i = 0; i < groupIds.length(); i++) {
                        accessList.addGroupId(groupIds.getLong(i));
                    }
                } else {
                    accessList.addGroupId(GaiDirectInterfaceWrapper.getRootUid());
                    accessList.setAllGroupsAllowed(true);
                }
                ServiceLocator.getCategoryStore(getIdent()).add(accessList);
            }

            // Create access list if adding account to an MSP cloud
            if(!getIdent().isDefaultSerial()
                    && ServiceLocator.getDefaultAccess().findLicense(getIdent().getSerialNumber()).isTypeThree()) {

                // For a type-three license, the record whose name equals this serial is looked up.
                // Each linked company id is turned into a serial through its license, and that
                // company's store receives an all-groups access list for the new login.
                CustomerAccount msp = ServiceLocator.getIdRegistry().getByName(getIdent().getSerialNumber());
                ServiceLocator.getIdRegistry().getCompanyIdsOfMsp(msp.getIdentifier())
                        .stream().map(i -> Integer.toString(i)).forEach(serial -> {
                    GroupAccessList accessList = new GroupAccessList();
                    accessList.setLoginId(logonid);
                    accessList.addGroupId(GaiDirectInterfaceWrapper.getRootUid());
                    accessList.setAllGroupsAllowed(true);
                    ServiceLocator.getCategoryStore(DeviceAddress.ofSerial(ServiceLocator.getDefaultAccess()
                            .getLicense(serial).getSerialNumber())).add(accessList);
                });
            }

            // service bridge job queue job to create logon for visualizer.
            if ( (!cfsCfgMaster.productInfo.isEmailLogin())
                   && ( JobQueueDataVisualizerLogonsJob.isVisualizerEnabled() ) )
            {
               // The visualizer job is keyed by the first name, which is the user name in this
               // non-email-login mode.
               jobQueue.getInstance().enqueue(new VisualizerLogonCreateJob(a.getFirstName()), true);
            }

            return "{\"success\":\"true\"}";
        } catch (JSONException e) {
            // Details are logged only in debug mode, but the reply always carries the exception
            // text.
            if(AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().logDebug("LogonAccounts", "addAccessAccount",
                                String.format("JSON Passed in: %s", json));
                AppLogger.getInstance().logError("LogonAccounts", "addAccessAccount", e);
            }
            JSONObject errors = new JSONObject();
            errors.put("error", String.format("Unable to process/generate JSON. %s", e));
            return errors.toString();
        } catch (SqlQueryException sqe) {
            // SQL failures are reported the same way, with the exception text as the error.
            if(AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().logError("LogonAccounts", "addAccessAccount", sqe);
            }
            JSONObject errors = new JSONObject();
            errors.put("error", String.format("%s", sqe));
            return errors.toString();
        }
    }

    /***
     * Retrieve information about the given account.
     * @param id the account id.
     * @return the information.
     */
    public String getAccount(int id) {
        try {
            // A missing account is checked only after the service and name-lookup wrapper are
            // built; the wrapper is used later to turn group uids into names.
            LoginAccount a = ServiceLocator.getAccountStore().getById(id);

            AccountService cloudSession = ServiceLocator.getAccountService(getIdent());
            GaiDirectInterfaceWrapper lookup = new GaiDirectInterfaceWrapper(cloudSession);

            JSONObject jobj = new JSONObject();

            // An unknown id is reported with success true and a message, not as an error.
            if (a == null) {
                jobj.put("success", true);
                jobj.put("message", "Logon account not found");
                jobj.put("logonaccount", id);
                return jobj.toString();
            }

            jobj.put("email", a.getEmail());
            jobj.put("acctname", a.getFirstName());
            jobj.put("fullname", a.getLastName());
            jobj.put("homedir", a.getCompanyName());
            // Non-AD accounts report "unchanged". Sending this back to editAccessAccount sets "NO
            // AD" there, so a read-edit round trip keeps the auth type.
            jobj.put("authtype", a.getCustomerName().equals("AD") ? "ad" : "unchanged");
            // Unlike the listing, which searches the account type for "admin", this uses the
            // account's own isAdmin().
            jobj.put("isadmin", a.isAdmin() ? 1 : 0);
            jobj.put("twofactor", a.getTwoFactorAuth());

            // Copy over groups from access list
            JSONArray groups = new JSONArray();
            // Groups are filled in only for a non-default serial whose license is not type three;
            // otherwise the array stays empty.
            if(!getIdent().isDefaultSerial()
                    && !ServiceLocator.getDefaultAccess().findLicense(getIdent().getSerialNumber()).isTypeThree()) {
                GroupAccessList acl = ServiceLocator.getCategoryStore(getIdent()).get(id, a.isAdmin());
                for(Long uid : acl.getGroupIds()) {
                    JSONObject glj = new JSONObject();
                    glj.put("uid", uid);
                    glj.put("name", lookup.getNameByUid(uid));
                    groups.put(glj);
                }
            }
            jobj.put("groups", groups);

            jobj.put("success", "true");

            return jobj.toString();
        } catch (JSONException e) {
            return "{\"error\":\"Unable to generate JSON\"}";
        } catch (SqlQueryException sqe) {
            return "{\"error\":\"" + sqe + "\"}";
        }
    }

    /***
     * Edit account access email, type, and permissions.
     * @param json the json string.
     * @return success or error string.
     */
    public String editAccessAccount(String json) {
        try {
            JSONObject newJson = new JSONObject(json);
            // "loginid" is required; without it a JSONException produces the error reply.
            int id = newJson.getInt("loginid");

            LoginAccount a = ServiceLocator.getAccountStore().getById(id);

            if(a == null) {
                JSONObject errors = new JSONObject();
                errors.put("error", String.format("Logon id %d not found.", id));
                return errors.toString();
            }
            // The path is validated only when "homedir" is present. An absent "homedir" still
            // overwrites the stored value with "-" further down.
            if(newJson.has("homedir")) {
                if (!cfsCfgMaster.productInfo.allowedPathFilter().test(newJson.getString("homedir"))) {
                    JSONObject errors = new JSONObject();
                    errors.put("error", String.format("Path %s not allowed.", newJson.getString("homedir")));
                    return errors.toString();
                }
            }
            // This uses the same type mapping as addAccessAccount, so "type" is required here too.
            if(getIdent().isDefaultSerial()) {
                if(newJson.getString("type").equalsIgnoreCase("admin")) {
                    a.setAccountType("admin");
                } else {
                    a.setAccountType("operator");
                }
            } else {
                if(newJson.getString("type").equalsIgnoreCase("admin")) {
                    a.setAccountType("cloudadmin");
                } else {
                    a.setAccountType("cloudoperator");
                }
            }
            // The password is reset for an email change unless the old address equals
            // MailSender.mailAddress. The authtype switch below can override both flags.
            boolean emailUpdated = !a.getEmail().equals(newJson.getString("email")),
                    resetPassword = !MailSender.mailAddress.equals(a.getEmail()) && emailUpdated;

            // "unchanged" or a missing authtype stores "NO AD" and leaves the flags as computed.
            // Switching a non-AD account to "ad" forces a reset and sends the new-account email.
            // An account that is already AD never resets, even on an email change. Any other value
            // stores "NO AD" and forces a reset.
            switch(newJson.optString("authtype", "unchanged").toLowerCase()) {
                case "unchanged":
                    a.setCustomerName("NO AD");
                    break;
                case "ad":
                    if(!"AD".equalsIgnoreCase(a.getCustomerName())) {
                        resetPassword = true;
                        emailUpdated = true;
                    } else {
                        resetPassword = false;
                    }
                    a.setCustomerName("AD");
                    break;
                default:
                    a.setCustomerName("NO AD");
                    resetPassword = true;
                    break;
            }
            // These fields are overwritten from the request every time; the first name (user name)
            // is never changed by an edit.
            a.setSerialNumber(getIdent().getSerialNumber());
            a.setEmail(newJson.getString("email"));
            a.setCompanyName(newJson.optString("homedir", "-"));
            a.setTwoFactorAuth(newJson.optString("twofactor"));
            a.setRoot(false);

            // The edited record is saved before any password is generated. If queuing an email
            // then fails, the DataRuntimeException is not caught here, so the caller sees an
            // exception after the changes are already stored.
            ServiceLocator.getAccountStore().save(a);
            if(resetPassword) {
                // Notify the customer of various scenarios.
                ServiceLocator.getAccountStore().applyPasswordGenerator(a, AccountStore.PASSWORD_GENERATOR);
                // A changed email or a switch to AD sends the new-account email; otherwise the
                // forgot-password email is sent.
                if(emailUpdated) {
                    if(!ServiceLocator.getAccessPolicy().queueLogonAccountEmail(a.getEmail())) {
                        throw new DataRuntimeException("Unable to queue new account password email.");
                    }
                } else {
                    if(!ServiceLocator.getAccessPolicy().queueForgotPasswordEmail(a.getEmail())) {
                        throw new DataRuntimeException("Unable to queue forgot password email.");
                    }
                }
            }

            if(!getIdent().isDefaultSerial()
                && !ServiceLocator.getDefaultAccess().findLicense(getIdent().getSerialNumber()).isTypeThree()) {

                // Groups are replaced only when "groups" is present. The list is cleared before
                // the new ids are added, so an empty array leaves the login with no groups.
                if(newJson.has("groups")) {
                    GroupAccessList accessList = ServiceLocator.getCategoryStore(getIdent())
                            .get(id, a.isAdmin());
                    accessList.setLoginId(id);

                    JSONArray groupIds = newJson.getJSONArray("groups");
                    accessList.clearGroups();
                    for (int i = 0; i < groupIds.length(); i++) {
                        accessList.addGroupId(groupIds.getLong(i));
                    }
                    ServiceLocator.getCategoryStore(getIdent()).update(accessList);
                }
            }

            if ( (!cfsCfgMaster.productInfo.isEmailLogin())
                                   && ( JobQueueDataVisualizerLogonsJob.isVisualizerEnabled() ) )
            {
               // The visualizer update job is keyed by the unchanged first name.
               jobQueue.getInstance().enqueue(new LogonUpdateJob(a.getFirstName()), true);
            }

            return "{\"success\":\"true\"}";
        } catch (JSONException e) {
            if(AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().logDebug("LogonAccounts", "editAccessAccount",
                        String.format("JSON Passed in: %s", json));
                AppLogger.getInstance().logError("LogonAccounts", "editAccessAccount", e);
            }
            JSONObject errors = new JSONObject();
            errors.put("error", String.format("Unable to process/generate JSON. %s", e));
            return errors.toString();
        } catch (SqlQueryException sqe) {
            if(AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().logError("LogonAccounts", "editAccessAccount", sqe);
            }
            JSONObject errors = new JSONObject();
            errors.put("error", String.format("%s", sqe));
            return errors.toString();
        }
    }

    /***
     * Delete logon account with the given id.
     * @param id the id.
     * @return a JSON object with success: true.
     */
    public String deleteAccessAccount(int id) {
        // Access lists are removed before the account, using the same per-license choice of stores
        // as addAccessAccount.
        try {
            // Remove access list
            if(!getIdent().isDefaultSerial()
                    && !ServiceLocator.getDefaultAccess().findLicense(getIdent().getSerialNumber()).isTypeThree()) {
                GroupAccessList accessList = ServiceLocator.getCategoryStore(getIdent()).get(id, false);
                ServiceLocator.getCategoryStore(getIdent()).remove(accessList);
            }

            // Remove Access List if MSP account
            if(!getIdent().isDefaultSerial()
                    && ServiceLocator.getDefaultAccess().findLicense(getIdent().getSerialNumber()).isTypeThree()) {
                // For a type-three license, the list for this login is removed from each linked
                // company's store, which mirrors the per-company creation in addAccessAccount.
                CustomerAccount msp = ServiceLocator.getIdRegistry().getByName(getIdent().getSerialNumber());
                ServiceLocator.getIdRegistry().getCompanyIdsOfMsp(msp.getIdentifier())
                        .stream().map(i -> Integer.toString(i)).forEach(serial -> {
                    DeviceAddress ident = DeviceAddress.ofSerial(ServiceLocator.getDefaultAccess()
                            .getLicense(serial).getSerialNumber());
                    GroupAccessList accessList = ServiceLocator.getCategoryStore(ident).get(id, false);
                    ServiceLocator.getCategoryStore(ident).remove(accessList);
                });
            }

            // The account is loaded before removal so its first name is still available for the
            // visualizer delete job.
            LoginAccount a = ServiceLocator.getAccountStore().getById(id);
            ServiceLocator.getAccountStore().remove(a);

            if ( (!cfsCfgMaster.productInfo.isEmailLogin())
                                   && ( JobQueueDataVisualizerLogonsJob.isVisualizerEnabled() ) )
            {
               jobQueue.getInstance().enqueue(new DeleteVisualizerUserJob(a.getFirstName()), true);
            }

            return "{\"success\":\"true\"}";
        } catch (SqlQueryException sqe) {
            return "{\"error\":\"" + sqe + "\"}";
        }
    }

    /***
     * Get JSON string of account details.
     * @return the rest string.
     */
    public String getRemainingLogons() throws JSONException {
        // The result object is created outside the try block so that the catch can still add an
        // "error" entry to it.
        JSONObject object = new JSONObject();
        try {
            JSONArray accounts = new JSONArray();
            JSONObject j = new JSONObject();

            int allowed, used;
            if(getIdent().isDefaultSerial()) {
                // For the default serial the allowance is read as text from the config data store.
                // A non-numeric value throws NumberFormatException and produces the error reply.
                allowed = Integer.parseInt(ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial)
                        .getWavecrestDataStore().get("allowed_logons"));
                j.put("orgname", "Contoso Root");

            } else {
                // Other serials take the allowance from their license and the organisation name
                // from the customer data value COMPANYNAME.
                allowed = ServiceLocator.getDefaultAccess()
                        .findLicense(getIdent().getSerialNumber()).getAdditionalLogons();
                j.put("orgname", ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                        "COMPANYNAME"));
            }
            // This is the same count by serial that addAccessAccount checks against the allowance.
            used = ServiceLocator.getAccountStore().countByKey(getIdent().getSerialNumber());
            j.put("serial", getIdent().getSerialNumber());
            j.put("allowedlogons", allowed);
            j.put("usedlogons", used);

            // A single-element "accounts" array keeps the same reply shape as
            // MSP.getRemainingLogons.
            accounts.put(j);
            object.put("accounts", accounts);
            object.put("success",1);
        } catch (NumberFormatException | JSONException e) {
            object.put("error", "Unable to evaluate remaining logons");
            if(AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().logError("LogonAccounts", "getRemainingLogons", e);
            }
        }
        return object.toString();
    }
}
