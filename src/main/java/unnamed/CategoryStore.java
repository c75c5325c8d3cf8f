/*
 * Declares add, update, remove, listing, and lookup by int id with a generate flag, for
 * GroupAccessList entries.
 */
package unnamed;

import java.util.List;

public interface CategoryStore
{

    public void add(GroupAccessList list);

    public GroupAccessList get(int id, boolean generate);

    public void update(GroupAccessList list);

    public void remove(GroupAccessList list);

    public List<GroupAccessList> getAll();

}
