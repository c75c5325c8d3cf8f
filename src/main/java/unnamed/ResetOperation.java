/*
 * Adapts an ImportOperation built from the import job to the TertiaryProvider interface: provide
 * runs the import and returns its params.
 */
package unnamed;

/**
 * A GAI data update operation
 */
public class ResetOperation implements TertiaryProvider{

   private ImportOperation operation;

    public ResetOperation(ImportJob importJob) {
        operation = new ImportOperation(importJob);
    }

    @Override
    public GaiOperationResult provide() {
        operation.run();
        return operation.getParams();
    }
}
