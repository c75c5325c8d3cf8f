/*
 * A job that runs the pending text-file import of groups and IDs held by ImportTextfileManager. It
 * fills an ImportJob from the text data, checking entries against the account directory. It then
 * applies the result through ImportOperation and BlockProtocolsJob and saves the manager state.
 * Afterwards it clears pairing roles and may email the administrator. importDone is false while
 * performJob runs and true once it returns, so isImportDone can be polled.
 */
package unnamed;

import java.util.Optional;

import wc.cf.server.cfsCfgMaster;
import wc.utils.ad.adManager;
import wc.utils.array.array;
import wc.utils.gai.gaiImportTextfileData;
import wc.utils.logging.logging;

/**
 *
 * Imports users from a textfile
 *
 */
public class TextfileImportJob extends AbstractJob {

	public final String jobName = "jobQueueDataImportTextfile";
	private boolean importDone;

	public TextfileImportJob(String owner){
		super(JobDefaults.getGaiType(), 0);
		setDescription("Importing users from a textfile");
		setOwner(owner);
		importDone = false;
	}

	@Override
	public boolean performJob() {
		final String methodName = "performJob";
		importDone = false;

		// Secondaries succeed at once without reading or changing the import data.
		if (array.getInstance().isSecondary()) {
			importDone = true;
			setResultStatus(true);
			setResultDescription("Secondaries do not import Groups and IDs from text file");
			return true;
		}

		gaiImportTextfileData importTextfileData = ImportTextfileManager.getInstance().getCurrentImport();

		boolean importSuccess = true;
		// With no current import, or one that needs no import, nothing runs and no mail is sent.
		// importSuccess stays true, so the job reports success.
		if ((importTextfileData != null) && importTextfileData.isImportNeeded()){
			try{
				// The steps run in order, with importTextfile filling importResult before
				// ImportOperation wraps it. An exception at any step skips the rest, including
				// saveToDisk, and marks the import as failed.
				ImportJob importResult = new ImportJob(DeviceAddress.getNullAddress());
				importResult.setEnabled(adManager.getInstance().onlyAddNewGet());
				IdEntryValidator idValidator = new IdEntryValidator(ServiceLocator.getAccountService(DeviceAddress.getNullAddress()).getDirectory());
				importTextfileData.importTextfile(importResult, idValidator);
				ImportOperation masterOperation = new ImportOperation(importResult);
				masterOperation.releaseSource();
				BlockProtocolsJob blockProtocols = new BlockProtocolsJob(masterOperation);
				blockProtocols.performJob();
				ImportTextfileManager.getInstance().saveToDisk();
			}catch(Exception e){
				if (logging.getInstance().perrReady()){logging.getInstance().perr(jobName,methodName,e.toString());}
				importSuccess = false;
			}

			// Both role sets are cleared after any attempted import, whether it succeeded or
			// failed.
			ServiceLocator.getPairingService(DeviceAddress.getNullAddress()).setRoles(Optional.empty());
			ServiceLocator.getPairingService(DeviceAddress.getNullAddress()).setGaiRoles(Optional.empty());

			// Mail goes out on every run when email is always on, or only after a failure when
			// email on errors is set. For example, with only email on errors set and a successful
			// import, no mail is sent.
			if (adManager.getInstance().isEmailAlways() || (adManager.getInstance().isEmailOnErrors() && importSuccess == false)){
				StringBuffer sb = new StringBuffer();
				// The configured server name prefixes the subject only when that option is on and
				// the name differs from the product name and edition joined by a space.
				if (   CfsData.cfsConfig.emailServerNameGet() && !(CfsData.cfsConfig.serverNameGet().equals(cfsCfgMaster.productInfo.productName() + " " + cfsCfgMaster.productInfo.productEdition()))) {
					sb.append(CfsData.cfsConfig.serverNameGet());
					sb.append(": ");
				}
				sb.append(cfsCfgMaster.productInfo.productTitle());
				sb.append(" : GAI Import Confirmation");

				try {
					// A mail failure is logged only and does not change the job's result.
					MailSender.sendMail(CfsData.cfsConfig.emailAddressAdministratorToGet(), sb.toString(), "Groups and IDs have been imported");
					if (logging.getInstance().pminReady()){logging.getInstance().pmin(jobName, methodName,String.format("OK sent(\"Groups and IDs have been imported\")"));}
				} catch (EmailException.MailException me) {
					if (logging.getInstance().perrReady()){logging.getInstance().perr(jobName, methodName,"ERROR sending Groups and IDs text file import results. " + me);}
				}
			}
		}

		// Always reports done; the result status reflects whether the import succeeded.
		setResultStatus(importSuccess);
		setResultDescription(importSuccess ? "Successfully imported Groups and IDs from text file" : "Failed to import Groups and IDs from text file");
		importDone = true;
		return importSuccess;
	}

	public boolean isImportDone(){
		return importDone;
	}

}
