package unnamed;

import java.util.UUID;

/**
 * The variable parts of a report file name: the time it is written and an identifier that keeps
 * two files of the same report and second apart.
 */
public final class FileNameParts {

	private FileNameParts() {
	}

	/** The current time as yyyyMMddHHmmssSSS. */
	public static String getTimestamp() {
		return DateUtil.timestamp();
	}

	/** Eight hexadecimal digits, new on each call. */
	public static String getIdentifier() {
		return UUID.randomUUID().toString().substring(0, 8);
	}
}
