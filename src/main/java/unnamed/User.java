package unnamed;

import java.util.Objects;

/**
 * Details the authentication details for a system/user initiating a
 * request.
 */
public class User {
    private static final String CLASS_NAME = "User";
    /**
     * The IP of the client system.
     */
    private String ip;
    /**
     * The username of the client.
     */
    private String username;
    /**
     * The group of the client.
     */
    private String groupname;
    /**
     * The type of login performed.
     */
    private String authentication;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    
    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    /**
     * The key that tells the client's records apart: the username, or the IP when there is none.
     */
    public String getKey() {
        return username != null ? username : ip;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    @Override
    public String toString() {
        return "User{" + "ip=" + ip + ", username=" + username + ", groupname=" + groupname + ", authentication=" + authentication + '}';
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 17 * hash + Objects.hashCode(this.ip);
        hash = 17 * hash + Objects.hashCode(this.username);
        hash = 17 * hash + Objects.hashCode(this.groupname);
        hash = 17 * hash + Objects.hashCode(this.authentication);
        return hash;
    }

    /**
     * Null fields compare equal to null, so two fresh instances are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final User other = (User) obj;
        if (!Objects.equals(this.ip, other.ip)) {
            return false;
        }
        if (!Objects.equals(this.username, other.username)) {
            return false;
        }
        if (!Objects.equals(this.groupname, other.groupname)) {
            return false;
        }
        return Objects.equals(this.authentication, other.authentication);
    }
    
}
