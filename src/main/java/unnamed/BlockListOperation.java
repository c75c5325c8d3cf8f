/*
 * Builds a MoveOperation aimed at the given user's uid, loaded with the names as ids and the
 * warriors as groups; provide runs it and returns its params.
 */
package unnamed;

import java.util.Collection;

public class BlockListOperation implements ExtendedProvider {

    private MoveOperation operation;

    public BlockListOperation(Collection<Long> warriors, Collection<String> names, GaiUser data) {
        operation = new MoveOperation(data.getUid());
        operation.getIds().addAll(names);
        operation.getGroups().addAll(warriors);
    }

    @Override
    public GaiOperationResult provide() {
        operation.run();
        return operation.getParams();
    }

}
