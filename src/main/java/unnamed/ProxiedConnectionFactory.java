/*
 * Starts one worker thread per request and hands back that thread's progress object at once, so
 * the caller polls the progress object instead of waiting. Each method builds its thread, calls
 * start, and only then reads getProgress, so the object may already show activity when the caller
 * gets it. None of them joins or keeps the thread.
 */
package unnamed;

public final class ProxiedConnectionFactory {
	private static final String factoryName = "proxiedConnectionFactory";
	
	public static ProxiedConnectionProgress newConnection(String proxyHost, int proxyPort,
			String remoteHost, String remotePath, String savePath,
			String proxyUsername, String proxyPassword, String proxyDomain, 
			String startBody ){
		String methodName = "getNewConnection";
		
		ProxiedConnectionThread thread = new ProxiedConnectionThread(
			proxyHost, proxyPort, 
			remoteHost, remotePath, savePath,
			proxyUsername, proxyPassword, proxyDomain, startBody ); 
		// The progress object belongs to the thread: the thread writes to it and the caller should
		// only read it.
		thread.start();
		return thread.getProgress();
	}
	
	public static ProxiedConnectionProgress newProxyTestConnection(String proxyHost, int proxyPort,
			String remoteHost, String remotePath, String savePath,
			String proxyUsername, String proxyPassword, String proxyDomain ){
		String methodName = "getNewProxyTestConnection";
		
		ProxiedProxyTestThread thread = new ProxiedProxyTestThread(
			proxyHost, proxyPort, 
			remoteHost, remotePath, savePath,
			proxyUsername, proxyPassword, proxyDomain ); 
		thread.start();
		return thread.getProgress();
	}
	
	public static ProxiedConnectionProgress newArrayConnection(String proxyHost, int proxyPort,
			String remoteHost, String remotePath, String savePath,
			String proxyUsername, String proxyPassword, String proxyDomain) {

		// A null start body makes the download thread send a GET with Content-Length 0 rather than
		// a POST.
		return newArrayConnection(proxyHost, proxyPort, remoteHost, remotePath,
				savePath, proxyUsername, proxyPassword, proxyDomain, null);
	}
	
	public static ProxiedConnectionProgress newArrayConnection(String proxyHost, int proxyPort,
			String remoteHost, String remotePath, String savePath,
			String proxyUsername, String proxyPassword, String proxyDomain,
			String startBody) {
		String methodName = "getNewArrayConnection";

		// A non-null startBody switches the request to POST, and its bytes are sent after every
		// request header, including the retries that carry authentication.
		ProxiedDownloadThread thread = new ProxiedDownloadThread(proxyHost,
				proxyPort, remoteHost, remotePath, savePath, proxyUsername,
				proxyPassword, proxyDomain, startBody);
		
		thread.start();
		return thread.getProgress();
	}
}
