/*
 * Single-method interface whose provide call yields a GaiOperationResult.
 */
package unnamed;

public interface Provider
{
    GaiOperationResult provide();
}
