/*
 * Holds a version string and date for a component with a fixed name and host, and renders them as
 * text or as a JSON object with the keys name, ip, version and date.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Stores version and date.
 */
public class FilebeatVersion {
    /**
     * name and ip are the same for every instance; only version can change after construction,
     * through setVersion.
     */
    private final String name = "Ingestion Service";
    private final String ip = "localhost";
    private String version;
    private String date;

    public FilebeatVersion(final String version, final String date) {
        this.version = version;
        this.date = date;
    }

    public String getName() { return name; }
    
    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "FilebeatVersion{" + "name=" + name + ", ip=" + ip + ", version=" + version + ", date=" + date + '}';
    }
    
    /**
     * A new JSONObject is built on each call, so a later setVersion changes what the next call
     * returns but not objects already returned.
     */
    public JSONObject toJson() {
        final JSONObject obj = new JSONObject();
        obj.put("name", name);
        obj.put("ip", ip);
        obj.put("version", version);
        obj.put("date", date);
        return obj;
    }
}
