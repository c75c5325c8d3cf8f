/*
 * Prepares a GaiUpdateOperation with one field per column entry plus the given group ids and
 * labels. provide runs it and returns the params object read just before the run.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;

public class PolicyUpdateOperation implements ResultHandler {

    private GaiUpdateOperation operation = new GaiUpdateOperation();

    /**
     * cols must not be null, because it is iterated directly.
     */
    public PolicyUpdateOperation(Collection<Long> kids, Collection<String> labels, Map<String, String> cols) {
        for (Map.Entry<String, String> col : cols.entrySet()) {
            this.operation.setField(col.getKey(), col.getValue());
        }
        operation.getGroups().addAll(kids);
        operation.getIds().addAll(labels);
    }

    @Override
    public GaiOperationResult provide() {
        GaiOperationResult result = operation.getParams();
        operation.run();
        // The update operation's own result.
        return result;
    }

}
