package unnamed;

import java.util.List;

/**
 * Maps MspInfo entries to int ids and back, with lookups by name.
 */
public interface IdRegistry
{
	int idOf(MspInfo item);

	MspInfo getById(int id);
	MspInfo getByName(String name);

	List<MspInfo> listAll();

	boolean contains(MspInfo value);

	int rankOf(MspInfo info);
	int nextId(int fromId);

	int mapId(int originalId, int invertIfNonZero);
	boolean isValidId(int id);

	int offsetId(int id, int adjustment);
	List<Integer> expandIds(int id);
}
