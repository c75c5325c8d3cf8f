package unnamed;

import java.util.List;

/**
 * Profiles are NamedValueList objects reached by name, id or query. The find methods return the
 * list itself, not an Optional.
 */
public interface ProfileRepository
{

    public void save(NamedValueList list);

    public void deleteByName(String name);

    public void remove(NamedValueList list);

    public List<NamedValueList> getAll();

    public void setDefault(String name);

    public NamedValueList find(String query, String comment);

    public NamedValueList findById(String id);

    public NamedValueList findByName(String name);

    public NamedValueList loadProfile(String name);

    public NamedValueList newProfile();

}
