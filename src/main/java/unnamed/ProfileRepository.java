/*
 * Declares storage of NamedValueList entries: add, replace, update by id, removal by id or rule
 * value, listing, and lookups by id, name, host or default.
 */
package unnamed;

import java.util.List;

public interface ProfileRepository
{

    public void add(NamedValueList list);

    public void removeById(String id);

    public void replace(NamedValueList list);

    public List<NamedValueList> getEntries();

    public void removeRule(String value);

    public NamedValueList updateEntry(String id, String value);

    public NamedValueList findById(String id);

    public NamedValueList findByName(String name);

    public NamedValueList findByHost(String host);

    public NamedValueList findDefault();

}
