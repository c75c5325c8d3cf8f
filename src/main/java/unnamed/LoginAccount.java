/*
 * Holds one login's identity, credentials, role and status flags; every string except the API key
 * starts empty. The role is a free-form account type string that isAdmin compares against the role
 * constants. toString gives a one-line summary that masks the password.
 */
package unnamed;

/**
 * Login account record.
 * 
 */
public class LoginAccount {

    /**
     * Of the four role names, only ROLE_CLOUD_ADMIN and ROLE_ADMIN make isAdmin return true; the
     * two operator roles make it return false.
     */
    public static final String ROLE_CLOUD_ADMIN="cloudadmin";
    public static final String ROLE_CLOUD_OPERATOR="cloudoperator";
    public static final String ROLE_ADMIN="admin";
    public static final String ROLE_OPERATOR="operator";
            
    /**
     * -1 until an id is assigned.
     */
    private int loginId=-1;
    private String email="";
    private String firstName="";
    private String lastName="";
    private String password="";
    /**
     * Stored as text, so leading zeros or letters in a serial survive unchanged.
     */
    private String serialNumber="";
    private String accountType="";
    private String customerName="";
    private String companyName="";

    private boolean root=false;
    /**
     * New accounts start active and not disabled. The two flags are independent fields, and
     * nothing here keeps them consistent with each other.
     */
    private boolean active=true;
    private boolean disabled=false;
    /**
     * The only string field without a default, so it stays null until setApiKey is called.
     */
    private String apiKey;

    private String twoFactorAuth="";


    public LoginAccount() {
    }

    public int getLoginId() {
        return loginId;
    }

    public void setLoginId(int loginId) {
        this.loginId = loginId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param serialNumber the serialNumber to set
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return the accountType
     */
    public String getAccountType() {
        return accountType;
    }

    /**
     * @param accountType the accountType to set
     */
    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * @return the apiKey
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * @param apiKey the apiKey to set
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
    
    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
    
    /**
     * @return the twoFactorAuth
     */
    public String getTwoFactorAuth() {
        return twoFactorAuth;
    }

    /**
     * @param twoFactorAuth the twoFactorAuth to set
     */
    public void setTwoFactorAuth(String twoFactorAuth) {
        this.twoFactorAuth = twoFactorAuth;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
    
    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }
    
    /**
     * Uses an exact, case-sensitive comparison: "cloudadmin" and "admin" return true, while
     * "Admin" or "cloudoperator" return false.
     */
    public boolean isAdmin() {
        if (accountType.equals(ROLE_CLOUD_ADMIN) || accountType.equals(ROLE_ADMIN)) {
            return true;
        }

        return false;
    }


    @Override
    public String toString() {
        // Prints a fixed mask instead of the password. It leaves out the names, company, customer,
        // API key and active flag, and prints the two-factor value as stored.
        StringBuilder sb = new StringBuilder();

        sb.append("logins_id(").append(loginId).append("),");
        sb.append("email(").append(email).append("),");
        sb.append("password(****),");
        sb.append("twofactorAuth(").append(twoFactorAuth).append("),");
        sb.append("serialNumber(").append(serialNumber).append("),");
        sb.append("accountType(").append(accountType).append("),");
        sb.append("disabled(").append(disabled).append("),");
        sb.append("root(").append(root).append(")");

        return sb.toString();
    }

}
