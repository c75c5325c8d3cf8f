package unnamed;

/**
 * The directory's type names. A request whose name is the user type asks for a group (by its uid
 * or parent name) instead of a single named id.
 */
public final class ObjectType
{
	private static final String USER_TYPE = "user";

	private ObjectType()
	{
	}

	public static String getUserType()
	{
		return USER_TYPE;
	}
}
