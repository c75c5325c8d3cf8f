/*
 * Adds no members to Provider; it only names a narrower type.
 */
package unnamed;

public interface ResultHandler extends Provider {

}
