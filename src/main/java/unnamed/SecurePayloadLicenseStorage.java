/*
 * Keeps licenses in one file, lic.spf, serialized as JSON through a SecurePayloadFile. Every read
 * goes through loadAllLicenses, which yields an empty list unless the read status is SUCCESS.
 * loadLicenses narrows that list to a grace window past expiration. storeLicense and purgeExpired
 * each read the whole list first and then write a complete replacement payload.
 */
package unnamed;

import com.wc.utils.security.SecurePayloadFile;
import com.wc.utils.serialization.JacksonJSONSerialization;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import wc.utils.license.License;
import wc.utils.license.Licenses;

/**
 * Stores licenses in a SecurePayloadFile.
 *
 */
public class SecurePayloadLicenseStorage implements LicenseStorage {

	private static final String LOG_TAG = "SecurePayloadLicenseStorage";
	private Path path;

	public SecurePayloadLicenseStorage(Path path) {
		// The given path is treated as a directory, and the file name is resolved inside it.
		this.path = path.resolve("lic.spf");
	}

	private SecurePayloadFile<Licenses> openLicenseFile(SecurePayloadFile.MODE mode) {
		return SecurePayloadFile.fileSystemSource(new JacksonJSONSerialization(Licenses.class), path.toString(), mode);
	}

	@Override
	public void purgeExpired() {
		try {
			// Open the license SPF file in write mode.
			SecurePayloadFile<Licenses> securePayloadFile = openLicenseFile(SecurePayloadFile.MODE.WRITE);
			//Set the payload to be all valid non-expired licenses.
			securePayloadFile.setPayload(new Licenses((loadLicenses())));
			 // The rewritten payload holds only licenses still inside the grace window. If the
			 // read did not succeed, that list is empty and an empty payload is written. The write
			 // status is logged, not checked.
			 SecurePayloadFile.WRITE_STATUS result = securePayloadFile.writeFile();

			if (AppLogger.getInstance().isInfoReady()) {
				AppLogger.getInstance().info(LOG_TAG, "purgeExpiredLicense", String.format("Writing licenses...%s", result));
			}

		} catch (IOException e) {
			if(AppLogger.getInstance().isErrorReady()){
				AppLogger.getInstance().error(LOG_TAG, "purgeExpiredLicense", String.format("ERROR: Unable to purge expired licenses. %s", e));
			}
			// ErrorReporter is called whether or not error logging is ready, so the failure is
			// reported even when the log line is skipped.
			ErrorReporter.getInstance().report(LOG_TAG,  ErrorReporter.LogLevel2.ERROR, String.format("ERROR: Unable to purge expired licenses. %s", e));
		}
	}

	@Override
	public List<License> loadLicenses() throws IOException {
		LocalDate today = LocalDate.now();
		// A license is kept while its expiration date plus 60 days is strictly after today. One
		// that expired 59 days ago maps to tomorrow and is kept. One that expired exactly 60 days
		// ago maps to today; isAfter is false, so it is dropped.
		List <License> validLicenses = loadAllLicenses().stream().filter(license -> license.getExpirationDate().plusDays(60).isAfter(today)).collect(Collectors.toList());
		return validLicenses;
	}

	@Override
	public List<License> loadAllLicenses() throws IOException {
		SecurePayloadFile<Licenses> securePayloadFile = openLicenseFile(SecurePayloadFile.MODE.READ);
		SecurePayloadFile.READ_STATUS result = securePayloadFile.readFile();
		if (AppLogger.getInstance().isInfoReady()) {
			AppLogger.getInstance().info(LOG_TAG, "getAllLicenses", String.format("Reading existing licenses...%s", result));
		}
		if (result == SecurePayloadFile.READ_STATUS.SUCCESS) {
			Licenses licensePayload = securePayloadFile.getPayload();
			return licensePayload.getLicenses();
		} else {
			// Any status other than SUCCESS is treated as having no licenses, and no exception is
			// thrown.
			return Collections.emptyList();
		}
	}

	@Override
	public void storeLicense(License license) throws IOException {

		List<License> licenses = loadAllLicenses();
		// Open the license SPF file in write mode.
		SecurePayloadFile<Licenses> securePayloadFile = openLicenseFile(SecurePayloadFile.MODE.WRITE);
		// Collections.emptyList() cannot be added to, so an empty result is swapped for a new
		// ArrayList before the add.
		if (licenses == null || licenses.isEmpty()) {
			licenses = new ArrayList<>();
		}

		// No duplicate check is made, so storing the same license twice keeps both copies.
		licenses.add(license);

		//Set the payload to be all stored licenses plus the new one.
		securePayloadFile.setPayload(new Licenses((licenses)));
		// IOException from the earlier read reaches the caller, but the write status is only
		// logged.
		SecurePayloadFile.WRITE_STATUS result = securePayloadFile.writeFile();

		if (AppLogger.getInstance().isInfoReady()) {
			AppLogger.getInstance().info(LOG_TAG, "addLicense", String.format("Writing licenses...%s", result));
		}

	}


}
