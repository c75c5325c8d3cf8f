package unnamed;

import java.io.File;
import java.io.IOException;

import wc.cf.server.cfsCfgMaster;
import wc.utils.list.listhackInterface;
import wc.utils.list.pluginCfgData;

/**
 * Tests the list download settings: fetches the standard list's file over HTTP (through the
 * configured proxy), else over FTP, to a temporary file that is deleted again.
 */
public final class ListDownloader {

	public static final String HELP_FAILURE = "/help/setup/downloadsettings/test/failure";

	private ListDownloader() {
	}

	public static void download(final cfsCfgMaster cfg) throws ListDownloadException {
		final pluginCfgData list = listhackInterface.getInstance().getStandardListData();
		if (list == null) {
			throw new ListDownloadException("No standard list is configured.", HELP_FAILURE + "/nolist");
		}
		File temp = null;
		try {
			temp = File.createTempFile("listtest", ".tmp");
			final String file = temp.getAbsolutePath();
			final FileDownloader http = new FileDownloader(null, FileDownloader.HTTP);
			http.setup(new String[] { "Manual", list.remoteUrlGet(), cfg.getLicenseValid() ? "PROXY" : "N/A", cfg.getProxyHost(),
					Integer.toString(cfg.getProxyPort()), cfg.getProxyUser(), cfg.getProxyPassword(),
					cfg.getProxyDomain(), file, "list" });
			if (http.isReady()) {
				return;
			}
			final FileDownloader ftp = new FileDownloader(null, FileDownloader.FTP);
			ftp.setup(new String[] { "Manual", cfg.getProxyMode(), cfg.getSmtpHost(),
					IntParser.intTextOr("21", cfg.getHttpsPort()), RotCipher.decodeROT13(cfg.getLogLevel()),
					RotCipher.decodeROT13(cfg.getLogFormat()), "PASSIVE", list.remoteFtpGet(), file, "list" });
			if (ftp.isReady()) {
				return;
			}
			final boolean answered = http.hasResult() || ftp.hasResult();
			throw new ListDownloadException(http.getRemoteName() + " " + ftp.getRemoteName(),
					HELP_FAILURE + (answered ? "/notfound" : "/connection"));
		} catch (final IOException e) {
			throw new ListDownloadException(e.toString(), HELP_FAILURE + "/connection");
		} finally {
			if (temp != null) {
				temp.delete();
			}
		}
	}
}
