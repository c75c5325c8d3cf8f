package unnamed;

/**
 * Implemented by components that report a name through getName().
 */
public interface Named
{

    /**
     * The name of this component
     */
    String getName();

}
