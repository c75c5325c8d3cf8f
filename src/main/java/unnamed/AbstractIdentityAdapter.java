/*
 * Base class for the adapters: it keeps one DeviceAddress given at construction and exposes it
 * through a public field, a getter and toString.
 */
package unnamed;

/**
 * Simple class holding an identityKey property.
 *
 */
public abstract class AbstractIdentityAdapter {

    /**
     * The identityKey.
     */
    public DeviceAddress identityKey;

    /**
     * Instantiates a new AbstractIdentityAdapter.
     *
     * @param key the identityKey
     */
    public AbstractIdentityAdapter(DeviceAddress key) {
        this.identityKey = key;
    }

    /**
     * Gets the type name and identityKey value
     *
     * @return the name
     */
    @Override
    public String toString() {
        // Class.toString yields "class " plus the full type name, so the text reads like "class
        // unnamed.LicenseAdapter: " followed by the key's own string form.
        return getClass() + ": " + identityKey;
    }

    /**
     * Gets the identityKey
     *
     * @return the identityKey value
     */
    public DeviceAddress getIdentityKey() {
        return this.identityKey;
    }
}
