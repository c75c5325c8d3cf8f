/*
 * Builds a request asking the daemon to add or remove the local array as a primary array. The
 * request is addressed to the local server and port and tagged with the product name and version.
 * The action chosen at construction drives the request label, the XML script argument and the
 * description. CommMessage compares messages by that description, so two messages with the same
 * action are equal.
 */
package unnamed;

import java.util.ArrayList;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;

/**
 * Send a request for the daemon to add or remove this array as a primary array.
 */
public class ArrayControlMessage extends CommMessage {

    public enum ArrayAction {
        addPrimary,
        removePrimary;

        /**
         * Labels are looked up by ordinal, so their order must match the constants, and a new
         * constant without a label makes getLabel throw.
         */
        private static String[] LABELS =
                new String [] { "addPrimary", "removePrimary" };
        public String getLabel() {
            return LABELS[this.ordinal()];
        }
    }
    private ArrayAction action;

    private final static String TYPE_NAME = "commMessageArrayControl";

    public ArrayControlMessage(ArrayAction action) {
        super();
        this.action = action;
    }

    @Override
    public RequestArgs createResult() {

        return MessageFactory.createArrayRequest(action.getLabel(),
                array.getInstance().localGet().serverGet() + ":" + array.getInstance().localGet().portGet(),
                cfsCfgMaster.productInfo.nameGet(), cfsCfgMaster.productInfo.versionGet());
    }

    public String toXmlScript(String spacer) {

        StringBuffer sb = new StringBuffer();

        sb.append(spacer).append("<command>\n");

        String ins = spacer + "\t";
        sb.append(ins).append("<object class=\"")
                .append(getClass().getCanonicalName())
                .append("\" >\n");

        ArrayList args = new ArrayList();
        args.add(action);

        sb.append(XmlWriter.toXml(args, ins));
        sb.append(ins).append("</object>\n");
        sb.append(spacer).append("</command>\n");

        return sb.toString();
    }


    @Override
    public String getDescription() {
        return "Array Modification: " + action;
    }

    @Override
    public final boolean isSent() {
        return false;
    }
}
