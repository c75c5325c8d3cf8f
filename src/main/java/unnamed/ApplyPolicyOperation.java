/*
 * Adapts an AddGaiOperation built from the record to the Session interface: provide runs the add
 * and returns that operation's params.
 */
package unnamed;

/**
 * A GAI data update operation
 */
public class ApplyPolicyOperation implements Session{

    private AddGaiOperation operation;
    
    public ApplyPolicyOperation(GaiRecord record){
        operation = new AddGaiOperation(record);
    }
        
    @Override
    public GaiOperationResult provide() {
        operation.run();
        return operation.getParams();
    }
    
}
