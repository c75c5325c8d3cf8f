package unnamed;

/**
 * The outcome of an account's configuration import: IMPORT_SUCCESS with the imported
 * configurations as details, or IMPORT_FAILURE with the error as summary. The content holds
 * the company name.
 */
public class ImportResultEvent extends NotificationEvent
{
	public ImportResultEvent(boolean success)
	{
		super(success);
	}
}
