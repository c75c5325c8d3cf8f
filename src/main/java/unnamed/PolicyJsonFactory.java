/*
 * Maps a policy type string to a Builder wrapping the matching converter, created for the given
 * device context.
 */
package unnamed;

public class PolicyJsonFactory {

    public static PolicyDataJson.Builder<?> create(final String type, final DeviceAddress context) {
        PolicyDataJson.Builder<?> result = null;

        // A null type returns null rather than throwing, while any unrecognized non-null type
        // throws IllegalArgumentException.
        if (null == type) {
            return result;
        }

        switch (type) {
            case "BLOCK_CONTENT":
                result = new PolicyDataJson.Builder<>(new BlockContentJson(context));
                break;
            case "BLOCK":
                result = new PolicyDataJson.Builder<>(new BlockJson(context));
                break;
            case "BLOCK_PROTOCOL":
                result = new PolicyDataJson.Builder<>(new BlockProtocolJson(context));
                break;
            case "SSL":
                result = new PolicyDataJson.Builder<>(new PolicyJsonAdapter(context));
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }
}
