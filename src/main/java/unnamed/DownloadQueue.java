package unnamed;

/**
 * Receives each logfile of another array member that is to be copied here.
 */
public interface DownloadQueue {

	/**
	 * @param remotePath the logfile's full path on the other member
	 * @param localPath where the copy goes on this appliance
	 */
	void enqueue(String remotePath, String localPath);
}
