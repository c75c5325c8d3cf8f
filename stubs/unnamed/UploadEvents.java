/*
 * Stand-in: the record and listener types of the maker's statistics upload service (see
 * UploadService).
 */
package unnamed;

public class UploadEvents {
	public abstract static class Event {
	}

	public static class Listener {
	}
}
