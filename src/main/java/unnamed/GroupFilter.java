/*
 * A predicate that decides whether the group with the given uid is allowed.
 */
package unnamed;

public interface GroupFilter {

    boolean isGroupAllowed(Long uid);

}
