/*
 * Proxy rule that holds an IpSpec, an auth mode, a priority and a slot. Ordering is by priority,
 * highest first.
 */
package unnamed;

public class ProxyRule implements Comparable<ProxyRule> {
    
    /**
     * Every new rule starts as DISABLED, with priority 0 and slot -1 until the setters change
     * them.
     */
    public static enum AuthMode { DISABLED, NTLM, COOKIE, AUP };

    private IpSpec ipSpec = null;
    private AuthMode authMode = AuthMode.DISABLED;
    private int priority = 0;
    private int slot = -1;
  
    @Override
    public int compareTo(ProxyRule item) {
        // The order is reversed so that higher priorities sort first: rules with priorities 5 and
        // 2 sort as 5, then 2, and equal priorities compare as 0.
        if (priority < item.priority) {
            return 1;
        } else if (priority > item.priority) {
            return -1;
        } else {
            return 0;
        } // if
    }

    public IpSpec getProxy() {
        return this.ipSpec;
    }
    
    public AuthMode getAuthMode() {
        return this.authMode;
    }
    
    public int getPriority() {
        return this.priority;
    }

    public int getSlot() {
        return this.slot;
    }

    public void setProxy(IpSpec ipSpec) {
        this.ipSpec = ipSpec;
    }
    
    public void setAuthMode(AuthMode authMode) {
        this.authMode = authMode;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

}
