/*
 * Holds one VPN session record as a mutable value object that Jackson fills from JSON, with
 * @JsonProperty mapping keys such as identity, datetime and logoffdatetime onto the fields.
 * Equality, hashing and the text form all cover the same thirteen fields, so two sessions are
 * equal only when every field matches. The static createDifferenceSession builds a third session
 * that holds only what changed from a previous snapshot to a current one. It uses null for
 * unchanged reference fields and -1 for the two counters when they are not taken.
 */
package wc.reporter.parsers.records.consumers.vpn;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.Objects;

/**
 * This class holds all data of the VPN session. All data is inside one class.
 * 
 * The class provides getters for various parameters, which are keeping a VPN Session statistics.
 */
public class VpnSession
{
    /**
     * Mapped from the JSON key identity; fields without an annotation, such as source, ip and
     * group, keep their own names as keys.
     */
    @JsonProperty("identity")
    private String id;
    private String source;
    @JsonProperty("datetime")
    private ZonedDateTime dateTime;
    private String ip;
    @JsonProperty("assignedip")
    private String assignedIp;
    @JsonProperty("user")
    private String username;
    private String group;
    @JsonProperty("logoffdatetime")
    private ZonedDateTime logoffDateTime;
    /**
     * This is a primitive counter, so an absent JSON key leaves it at 0, which
     * createDifferenceSession treats like any other non-positive previous value.
     */
    private long timeonline;
    private long bytes;
    @JsonProperty("devicename")
    private String deviceName;
    @JsonProperty("deviceos")
    private String deviceOs;
    @JsonProperty("vpnserver")
    private String vpnServer;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public ZonedDateTime getDateTime()
    {
        return dateTime;
    }

    public void setDateTime(ZonedDateTime dateTime)
    {
        this.dateTime = dateTime;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getAssignedIp()
    {
        return assignedIp;
    }

    public void setAssignedIp(String assignedIp)
    {
        this.assignedIp = assignedIp;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public ZonedDateTime getLogoffDateTime()
    {
        return logoffDateTime;
    }

    public void setLogoffDateTime(ZonedDateTime logoffDateTime)
    {
        this.logoffDateTime = logoffDateTime;
    }

    public long getTimeonline()
    {
        return timeonline;
    }

    public void setTimeonline(long timeonline)
    {
        this.timeonline = timeonline;
    }

    public long getBytes()
    {
        return bytes;
    }

    public void setBytes(long bytes)
    {
        this.bytes = bytes;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getDeviceOs()
    {
        return deviceOs;
    }

    public void setDeviceOs(String deviceOs)
    {
        this.deviceOs = deviceOs;
    }

    public String getVpnServer()
    {
        return vpnServer;
    }
    
    public void setVpnServer(String vpnServer)
    {
        this.vpnServer = vpnServer;
    }

    @Override
    public int hashCode()
    {
        // Seeds with 5 and multiplies by 59 before adding each field, so field order changes the
        // result; every field compared in equals is folded in, which keeps equal sessions at equal
        // hashes.
        int hash = 5;
        hash = 59 * hash + Objects.hashCode(this.id);
        hash = 59 * hash + Objects.hashCode(this.source);
        hash = 59 * hash + Objects.hashCode(this.dateTime);
        hash = 59 * hash + Objects.hashCode(this.ip);
        hash = 59 * hash + Objects.hashCode(this.assignedIp);
        hash = 59 * hash + Objects.hashCode(this.username);
        hash = 59 * hash + Objects.hashCode(this.group);
        hash = 59 * hash + Objects.hashCode(this.logoffDateTime);
        // Folds the 64-bit counter into an int by XOR of its high and low halves, the same mix
        // Long.hashCode uses.
        hash = 59 * hash + (int) (this.timeonline ^ (this.timeonline >>> 32));
        hash = 59 * hash + (int) (this.bytes ^ (this.bytes >>> 32));
        hash = 59 * hash + Objects.hashCode(this.deviceName);
        hash = 59 * hash + Objects.hashCode(this.deviceOs);
        hash = 59 * hash + Objects.hashCode(this.vpnServer);
        return hash;
    }

    @Override
    public boolean equals(Object o)
    {
        // Identity and exact-class checks come first; comparing getClass rather than using
        // instanceof means an instance of a subclass never equals a plain VpnSession.
        if (this == o)
        {
            return true;
        }
        if (o == null)
        {
            return false;
        }
        if (getClass() != o.getClass())
        {
            return false;
        }
        final VpnSession other = (VpnSession) o;
        // The two primitive counters are checked first because they are cheap; the order of checks
        // only decides which mismatch ends the method, not the result.
        if (this.timeonline != other.timeonline)
        {
            return false;
        }
        if (this.bytes != other.bytes)
        {
            return false;
        }
        if (!Objects.equals(this.id, other.id))
        {
            return false;
        }
        if (!Objects.equals(this.source, other.source))
        {
            return false;
        }
        if (!Objects.equals(this.ip, other.ip))
        {
            return false;
        }
        if (!Objects.equals(this.assignedIp, other.assignedIp))
        {
            return false;
        }
        if (!Objects.equals(this.username, other.username))
        {
            return false;
        }
        if (!Objects.equals(this.group, other.group))
        {
            return false;
        }
        if (!Objects.equals(this.deviceName, other.deviceName))
        {
            return false;
        }
        if (!Objects.equals(this.deviceOs, other.deviceOs))
        {
            return false;
        }
        if (!Objects.equals(this.vpnServer, other.vpnServer))
        {
            return false;
        }
        // ZonedDateTime.equals compares local time, offset and zone, so the same instant written
        // in two different zones makes two sessions unequal.
        if (!Objects.equals(this.dateTime, other.dateTime))
        {
            return false;
        }
        if (!Objects.equals(this.logoffDateTime, other.logoffDateTime))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Puts each field after a line break; the order here differs from the declaration order
        // but still lists all thirteen fields.
        return "VpnSession{" + "\nid=" + id + ", \nsource=" + source + ", \ndateTime=" + dateTime + ", \nvpnServer=" + vpnServer + ", \nip=" + ip + ", \nassignedIp=" + assignedIp + ", \nusername=" + username + ", \ngroup=" + group + ", \nlogoffDateTime=" + logoffDateTime + ", \ntimeonline=" + timeonline + ", \nbytes="
                + bytes + ", \ndeviceName=" + deviceName + ", \ndeviceOs=" + deviceOs + '}';
    }

    /**
     * Create a new Session value object with the difference between the two sessions.
     *
     * A null value in the difference object means there is no difference for that field.
     *
     * The method is comparing both sessions by these fields: id, source, vpnServer, assignedIp, dateTime, ip, username, group, deviceName, deviceOs and logoffDateTime.
     * If the current session contains a non-null value different from the previous one, the difference object
     * will contain that value.
     * The Long values (timeonline and bytes) are taken from the current session only when the previous value
     * is not positive and differs, otherwise they are set to -1.
     *
     * @param previous The first session object for comparison, a previously created session object
     * @param current The second session object for comparison
     *
     * @return The difference object between the two session objects.
     */
    public static VpnSession createDifferenceSession(VpnSession previous, VpnSession current)
    {
        // Both arguments must be non-null: previous.timeonline is read whatever the other fields
        // hold, so a null previous throws NullPointerException, and so does a null current.
        VpnSession difference = new VpnSession();
        // A field is taken only when current has a value that differs from previous; when current
        // is null the result is null even if previous had a value, so a field cleared between
        // snapshots looks the same as an unchanged one.
        difference.id = current.id != null && !current.id.equals(previous.id) ? current.id : null;
        difference.source = current.source != null && !current.source.equals(previous.source) ? current.source : null;
        difference.vpnServer = current.vpnServer != null && !current.vpnServer.equals(previous.vpnServer) ? current.vpnServer : null;
        difference.assignedIp = current.assignedIp != null && !current.assignedIp.equals(previous.assignedIp) ? current.assignedIp : null;
        // For the two timestamps this relies on ZonedDateTime.equals, so the same instant with a
        // changed zone still counts as a difference and is copied.
        difference.dateTime = current.dateTime != null && !current.dateTime.equals(previous.dateTime) ? current.dateTime : null;
        difference.ip = current.ip != null && !current.ip.equals(previous.ip) ? current.ip : null;
        difference.username = current.username != null && !current.username.equals(previous.username) ? current.username : null;
        difference.group = current.group != null && !current.group.equals(previous.group) ? current.group : null;
        difference.deviceName = current.deviceName != null && !current.deviceName.equals(previous.deviceName) ? current.deviceName : null;
        difference.deviceOs = current.deviceOs != null && !current.deviceOs.equals(previous.deviceOs) ? current.deviceOs : null;
        difference.logoffDateTime = current.logoffDateTime != null && !current.logoffDateTime.equals(previous.logoffDateTime) ? current.logoffDateTime : null;
        // Counter rule traced: previous 0 and current 3600 gives 3600; previous 0 and current 0
        // gives -1; previous 1200 and current 3600 gives -1 because a positive previous value
        // blocks the copy; previous -1 and current 50 gives 50.
        difference.timeonline = previous.timeonline <= 0 && current.timeonline != previous.timeonline ? current.timeonline : -1;
        // Same rule for bytes: previous 0 and current 2048 gives 2048, while previous 512 and
        // current 2048 gives -1.
        difference.bytes = previous.bytes <= 0 && current.bytes != previous.bytes ? current.bytes : -1;
        return difference;
    }
}
