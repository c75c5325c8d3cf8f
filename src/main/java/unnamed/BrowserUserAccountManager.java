package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import wc.browser.accounts.browserUserAccountData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.utilProductPaths;

/**
 * The console's access accounts, read from the accounts file on first use and written back by a
 * queued save job.
 */
public final class BrowserUserAccountManager {

	private static final String ACCOUNTS_FILE = "accessAccounts.xml";
	private static BrowserUserAccountManager instance;

	private final List<browserUserAccountData> accounts = new ArrayList<>();

	private BrowserUserAccountManager() {
		BrowserAccountReader reader = new BrowserAccountReader(utilProductPaths.createDbPath(ACCOUNTS_FILE));
		if (reader.parse()) {
			accounts.addAll(reader.getAccounts());
		}
	}

	public static synchronized BrowserUserAccountManager getInstance() {
		if (instance == null) {
			instance = new BrowserUserAccountManager();
		}
		return instance;
	}

	public static String getAccountsFileName() {
		return ACCOUNTS_FILE;
	}

	/**
	 * A copy of the accounts, in the order they were added.
	 */
	public synchronized List<browserUserAccountData> getAccounts() {
		return new ArrayList<>(accounts);
	}

	public synchronized int getAccountCount() {
		return accounts.size();
	}

	/**
	 * The account of that user name, ignoring case.
	 */
	public synchronized Optional<browserUserAccountData> findAccount(String username) {
		return accounts.stream().filter(a -> a.usernameGet().equalsIgnoreCase(username)).findFirst();
	}

	/**
	 * Adds the account, replacing one of the same user name.
	 */
	public synchronized void addAccount(browserUserAccountData account) {
		removeAccount(account.usernameGet());
		accounts.add(account);
	}

	public synchronized boolean removeAccount(String username) {
		return accounts.removeIf(a -> a.usernameGet().equalsIgnoreCase(username));
	}

	/**
	 * Queues the job that writes the accounts file.
	 */
	public void scheduleSave() {
		jobQueue.getInstance().enqueue(new BrowserAccountXmlWriteJob(), true);
	}
}
