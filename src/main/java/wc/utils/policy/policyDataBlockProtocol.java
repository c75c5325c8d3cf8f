/*
 * Keeps the set of blocked protocol names in the inherited policy fields, one key per protocol
 * with the value 1. setBlockedProtocol and setBlockAllValues add keys, and the default and
 * allow-all resets clear them. isProtocolBlocked only asks whether a name is present as a key.
 */
package wc.utils.policy;

import java.util.Collection;
import java.util.Iterator;

import unnamed.ProtocolManager;

import wc.utils.ap.apProtocolData;
import wc.utils.logging.logging;

public final class policyDataBlockProtocol extends policyData {

    private static final String CURRENT_CLASS_NAME = "policyDataBlockProtocol";

    public policyDataBlockProtocol() {
        super("Default", "BLOCK_PROTOCOL", "Protocols Policy");
    }

    public void setBlockedProtocol(String name) {
        final String FUNCTION_NAME = "setBlockedProtocol";
        // The message is built only after pmedReady returns true, so the string concatenation is
        // skipped when that logging level is off.
        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(CURRENT_CLASS_NAME,
                    FUNCTION_NAME,
                    "Adding (" + name + ") to blocked protocol.");
        }
        setField(name + "=1");
    }

    @Override
    public void setDefaultValues() {
        final String FUNCTION_NAME = "setDefaultValues";
        fieldsReset();
    }

    @Override
    public void setAllowAllValues() {
        final String FUNCTION_NAME = "setAllowAllValues";
        // Allow-all is the same as the default: an empty field set blocks nothing.
        fieldsReset();
    }

    @Override
    public void setBlockAllValues() {
        final String FUNCTION_NAME = "setBlockAllValues";
        fieldsReset();
        // Each protocol that ProtocolManager lists at this moment is added by its nameGet value;
        // protocols that appear later stay unblocked until this runs again.
        Collection<apProtocolData> c = ProtocolManager.getInstance().getProtocols();
        for (Iterator<apProtocolData> iterator = c.iterator(); iterator.hasNext();) {
            apProtocolData protocol = iterator.next();
            setField(protocol.nameGet() + "=1");
        }
    }

    public boolean isProtocolBlocked(String name) {
        final String FUNCTION_NAME = "isProtocolBlocked";
        boolean is_in = false;
        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(CURRENT_CLASS_NAME,
                    FUNCTION_NAME,
                    "Checking if (" + name + ") is a blocked protocol");
        }
        // A null name or an empty policy gives false, and only the empty case logs a warning. The
        // lookup checks the key alone, so the stored value never matters.
        if (name != null) {
            if (!fieldsGet().isEmpty()) {
                is_in = fieldsGet().containsKey(name);
            } else if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(CURRENT_CLASS_NAME,
                        FUNCTION_NAME,
                        "WARNING: No blocked protocols.");
            }
        }
        return (is_in);
    }

    public boolean isEmpty() {
        return (fieldsGet().isEmpty());
    }
}
