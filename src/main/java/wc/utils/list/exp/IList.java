/*
 * Declares the contract for a list service: starting, stopping, loading and reloading a list,
 * reading status and error text, and matching sites or URLs against categories and policy.
 * getStatus and getListErrorMessage each come in a _locked form and an unsuffixed form. Only the
 * unsuffixed ones declare UnsatisfiedLinkError, which the JVM throws when a native method cannot
 * be linked.
 */
package wc.utils.list.exp;

import java.util.Collection;

import unnamed.ListConfig;

public interface IList {
	boolean       getAsiaListInUse_locked();
	CategoryInfo[] getCategories_locked();
	Collection<AppSiteInfo> getAppSites_locked();
	boolean getEmbeddedUrlChecking_locked();
	long           getLastListDateLong(int type);
	String         getListErrorMessage(int errorCode) throws UnsatisfiedLinkError;
	String         getListErrorMessage_locked(int errorCode);
	int            getMatch(String site, int type);
	/**
	 * Returns the matches as MatchInfo objects, each with its category, tag, rank, list type and
	 * matched domain and path.
	 */
	MatchInfo[]    getMatchInfo(int nlcat, String url, int type);
	int            getPolicyMatch(String site, int nlcat, int type);
	int            getStatus() throws UnsatisfiedLinkError;
	int            getStatus_locked();
	int            loadListDirect_locked(String server, String password, String path,
	                                            int port, int flags);
	int            reloadList_locked();
	int            setAsiaListInUse_locked(boolean use);
	int   		   setEmbeddedUrlChecking_locked(boolean embeddedUrlCheckingNew);
	int            startList_locked(ListConfig config);
	int	           stopList_locked();

    public int startCustomList();
    public int stopCustomList();
}
