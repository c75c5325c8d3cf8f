package unnamed;

import java.util.Collection;
import java.util.Map;

public class PolicyUpdateOperation implements ResultHandler {

    private GaiUpdateOperation operation = new GaiUpdateOperation();

    /**
     * Every column applies to all listed groups and IDs.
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
        GaiOperationResult result = new GaiOperationResult();
        operation.run();
        // A new empty result, not one taken from the update operation.
        return result;
    }

}
