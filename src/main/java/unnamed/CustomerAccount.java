/*
 * Holds one customer account's details with non-null defaults: strings empty, identifier and root
 * company -1, status 1. mergeFrom lets a partial update overwrite only the fields it supplies.
 * equals and hashCode compare every field except the account count, so two records that differ
 * only in that count are equal and hash alike.
 */
package unnamed;

import java.util.Objects;

public class CustomerAccount {

    /**
     * -1 marks an account with no identifier yet; mergeFrom never changes it, so a merge keeps the
     * target's identity.
     */
    private int identifier=-1;
 
    private String companyName="";
    private String contactName="";
    private String emailAddress="";
    private int status = 1;
    private int rootCompany = -1;
    /**
     * Left out of equals and hashCode, and not copied by mergeFrom.
     */
    private int accountCount=0;
    private int dailyEmailTime=0;

    /**
     * Copies each of the three strings only when the source value is non-empty, so an empty string
     * means "keep the current value". identifier, rootCompany and accountCount are never copied.
     * Example: a target with companyName North, merged from a source with an empty companyName and
     * status 0, keeps North but takes status 0.
     */
    public void mergeFrom(CustomerAccount account) {
        if (!account.companyName.isEmpty()) {
            this.companyName=account.companyName;
        }
        
        if (!account.contactName.isEmpty()) {
            this.contactName=account.contactName;
        }
        
        if (!account.emailAddress.isEmpty()) {
            this.emailAddress=account.emailAddress;
        }
        
        // An int has no empty state to test, so the source's status and email time always win,
        // even when they are the defaults 1 and 0.
        this.status=account.status;
        this.dailyEmailTime=account.dailyEmailTime;
    }
    
    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    
    public int getRootCompany() {
        return rootCompany;
    }

    public void setRootCompany(int rootCompany) {
        this.rootCompany = rootCompany;
    }

    public int getAccountCount() {
        return accountCount;
    }

    public void setAccountCount(int accountCount) {
        this.accountCount = accountCount;
    }
    
    public int getDailyEmailTime() {
        return dailyEmailTime;
    }

    public void setDailyEmailTime(int dailyEmailTime) {
        this.dailyEmailTime = dailyEmailTime;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("ident(").append(identifier).append("),");
        sb.append("companyName(").append(companyName).append("),");
        sb.append("contactName(").append(contactName).append("),");
        sb.append("emailAddress(").append(emailAddress).append("),");
        sb.append("rootCompany(").append(rootCompany).append("),");
        sb.append("accountCount(").append(accountCount).append("),");
        sb.append("dailyEmailTime(").append(dailyEmailTime).append("),");
        sb.append("status(").append(status).append(")");

        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, which keeps equal accounts at equal
        // hashes; int overflow only wraps the value.
        int hash = 5;
        hash = 97 * hash + this.identifier;
        hash = 97 * hash + Objects.hashCode(this.companyName);
        hash = 97 * hash + Objects.hashCode(this.contactName);
        hash = 97 * hash + Objects.hashCode(this.emailAddress);
        hash = 97 * hash + this.status;
        hash = 97 * hash + this.rootCompany;
        hash = 97 * hash + this.dailyEmailTime;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Matches the exact class rather than using instanceof, so a subclass instance never
        // equals a CustomerAccount.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CustomerAccount other = (CustomerAccount) obj;
        if (this.identifier != other.identifier) {
            return false;
        }
        if (!Objects.equals(this.companyName, other.companyName)) {
            return false;
        }
        if (!Objects.equals(this.contactName, other.contactName)) {
            return false;
        }
        if (!Objects.equals(this.emailAddress, other.emailAddress)) {
            return false;
        }
        if (this.status != other.status) {
            return false;
        }
        if (this.rootCompany != other.rootCompany) {
            return false;
        }
        if (this.dailyEmailTime!= other.dailyEmailTime) {
            return false;
        }
        return true;
    }

    
    
}
