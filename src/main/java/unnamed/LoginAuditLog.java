package unnamed;

import java.util.Date;

/**
 * Login audit record associating a user name with an IP address.
 * 
 */
public class LoginAuditLog {

    /**
     * -1 marks an id that has not been set.
     */
    private int logId=-1;
    /**
     * Strings start empty rather than null, and stay non-null unless a setter stores null.
     */
    private String ipAddress="";
    private String username="";
    private String result="";
    private String reason="";
    /**
     * Stays null until set; toString then prints the word null.
     */
    private Date accessDate=null;
    private String comment="";

    public LoginAuditLog() {
    }

    /**
     * @return the logId
     */
    public int getLogId() {
        return logId;
    }

    /**
     * @param logId the logId to set
     */
    public void setLogId(int logId) {
        this.logId = logId;
    }

    /**
     * @return the ipAddress
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * @param ipAddress the ipAddress to set
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the result
     */
    public String getResult() {
        return result;
    }

    /**
     * @param result the result to set
     */
    public void setResult(String result) {
        this.result = result;
    }
    
    /**
     * @return the reason
     */
    public String getReason() {
        return reason;
    }

    /**
     * @param reason the reason to set
     */
    public void setReason(String reason) {
        this.reason = reason;
    }    

    /**
     * @return the accessDate
     */
    public Date getAccessDate() {
        return accessDate;
    }

    /**
     * @param accessDate the accessDate to set
     */
    public void setAccessDate(Date accessDate) {
        this.accessDate = accessDate;
    }

    /**
     * @return the comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        this.comment = comment;
    }
    
    @Override
    public String toString() {
        // Reason and comment are left out of this text.
        StringBuilder sb = new StringBuilder();

        sb.append("LoginAuditLog_id(").append(logId).append("),");
        sb.append("ipAddress(").append(ipAddress).append("),");
        sb.append("username(").append(username).append("),");
        sb.append("result(").append(result).append("),");
        sb.append("accessDate(").append(accessDate).append(")");

        return sb.toString();
    }

}
