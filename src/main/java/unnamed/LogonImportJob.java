/*
 * A background job that creates or updates logon accounts from directory groups. performJob gets
 * the groups under the root of the group tree and looks up each group's name in every configured
 * AD source to find an account. It then adds or edits that account through LogonAccounts for this
 * device and emails a summary of the outcomes. Progress runs from 5% to 30% during lookups and
 * from 30% to 90% during account writes, driven by the four atomic counters, then ends at 100%.
 */
package unnamed;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.jetty.jal.cloud.LogonAccounts;
import wc.utils.ad.GroupMappingConfig;
import wc.utils.ad.adManager;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

public class LogonImportJob extends AbstractJob {

	private static final String JOB_SOURCE = "JobQueueDataLogonImport";

	/**
	 * The outcome of one account write. account and message feed the emailed summary, and Failed
	 * is the only outcome listed as a problem.
	 */
	public static final class LogonCreateResult {
		private final LogonCreateOutcome result;
		private final String message;
		private final String account;

		public enum LogonCreateOutcome {
			Failed,
			Added,
			Edited
		}

		public LogonCreateResult(String account, LogonCreateOutcome result, String message) {
			this.result = result;
			this.message = message;
			this.account = account;
		}

		@Override
		public String toString() {
			return "LogonCreateResult{" +
					"result=" + result +
					", message=" + message +
					", account=" + account +
					'}';
		}
	}

	/**
	 * The account name is lowercased with the default locale at construction, and its String
	 * hashCode later serves as the login id, so names that differ only in case get the same id.
	 * equals and hashCode are not overridden, so a Set of these keeps one entry per instance.
	 */
	public static final class LogonAccountInfo {
		private final String accountName;
		private Optional<String> email = Optional.empty();
		private Optional<String> fullName = Optional.empty();
		private final Set<Long> allowedGroupIds = new HashSet<>();

		public LogonAccountInfo(String accountName) {
			this.accountName = accountName.toLowerCase(Locale.getDefault());
		}

		public Optional<String> getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = Optional.of(email);
		}

		public Optional<String> getFullName() {
			return fullName;
		}

		public void setFullName(String fullName) {
			this.fullName = Optional.of(fullName);
		}

		public Set<Long> getAllowedGroupIds() {
			return allowedGroupIds;
		}

		public void addAllowedGroupId(Long groupId) {
			allowedGroupIds.add(groupId);
		}

		@Override
		public String toString() {
			return "LogonAccountInfo{" +
					"accountName=" + accountName +
					", email=" + email +
					", fullName=" + fullName +
					", allowedGroupIds=" + allowedGroupIds +
					'}';
		}

		/**
		 * Takes the first value of the account, full name and email attributes named by adManager.
		 * A missing account attribute gives an empty name, and a missing full name or email leaves
		 * that Optional empty.
		 */
		public static LogonAccountInfo fromAttributes(Map<String, List<String>> attributes) {
			final List<String> accountList = attributes.get(adManager.getInstance().accountGet());
			final LogonAccountInfo logonAccountInfo = new LogonAccountInfo(
					(accountList == null || accountList.isEmpty()) ?
							"" : accountList.get(0));
			List<String> lookupList = attributes.get(adManager.getInstance().fullnameGet());
			if (lookupList != null && !lookupList.isEmpty()) {
				logonAccountInfo.setFullName(lookupList.get(0));
			}
			lookupList = attributes.get(adManager.getInstance().emailGet());
			if (lookupList != null && !lookupList.isEmpty()) {
				logonAccountInfo.setEmail(lookupList.get(0));
			}
			return logonAccountInfo;
		}
	}

	private final AdConfigStore accountSource;
	private final AccountService dataProvider;
	private final DeviceAddress configProvider;
	private final AtomicInteger totalLookups = new AtomicInteger();
	private final AtomicInteger lookupsDone = new AtomicInteger(0);
	private final AtomicInteger totalAccounts = new AtomicInteger();
	private final AtomicInteger accountsDone = new AtomicInteger(0);

	public LogonImportJob(String owner, DeviceAddress deviceAddress, AccountService dataProvider, AdConfigStore accountSource) {
		super(JobDefaults.getGaiType(), 0);
		setDescription("Importing Logon Accounts");
		setOwner((owner != null) ? owner : "System");
		this.dataProvider = dataProvider;
		this.accountSource = accountSource;
		this.configProvider = deviceAddress;
	}

	/**
	 * Multiplies before dividing so integer division does not truncate the fraction to zero; for
	 * example, total 4, current 2 and max 25 give 25*2/4 = 12. total is non-zero whenever this
	 * runs, because it is only called while streaming a non-empty collection whose size was stored
	 * first.
	 */
	private int scaleProgress(int total, int current, int maxPercentage) {
		return maxPercentage * current / total;
	}

	private Optional<LogonAccountInfo> lookupLogonAccount(GaiUser group) {
		final String methodName = "lookupLogonAccount";
		// lookupsDone is incremented before scaling, so the first of 4 groups reports 5 + 25*1/4 =
		// 11%.
		setPercent(5 + scaleProgress(totalLookups.get(), lookupsDone.incrementAndGet(), 25));
		if (logging.getInstance().pminReady()) logging.getInstance().pmin(JOB_SOURCE, methodName, String.format("Looking up %s", group.getName()));
		// For each AD configuration, the group is matched on the value field of the config's first
		// group mapping, or on distinguishedName when it has none. Null results and results
		// without the account attribute are dropped. findAny ends the search at the first
		// surviving result, so the remaining configs are not queried.
		Optional<LogonAccountInfo> logonAccount = accountSource.getAllAdConfigs().stream()
				.map(cfg -> {
					String groupKey = cfg.getGroupMapping().stream().findFirst()
							.orElse(new GroupMappingConfig("distinguishedName")).getValueField();
					return AdDirectoryLookup.getAccountInfo(cfg, groupKey, group.getName());
				})
				.filter(Objects::nonNull)
				.filter(m -> !m.getOrDefault(adManager.getInstance().accountGet(), Collections.emptyList()).isEmpty())
				.map(LogonAccountInfo::fromAttributes)
				.findAny();
		// At this point the group's uid is the only allowed group. Groups the stored account
		// already has are merged in later by createOrUpdateAccount.
		logonAccount.ifPresent(logonAccountInfo -> logonAccountInfo.addAllowedGroupId(Long.valueOf(group.getUid())));
		return logonAccount;
	}

	private LogonCreateResult createOrUpdateAccount(LogonAccountInfo acctInfo) {
		setPercent(30 + scaleProgress(totalAccounts.get(), accountsDone.incrementAndGet(), 60));
		// The id comes from the lowercased name, so the same name always addresses the same stored
		// account.
		int acctId = acctInfo.accountName.hashCode();
		LogonAccounts logonAccount = new LogonAccounts(configProvider.getSerialNumber());
		// look up the existing account
		JSONObject resp = new JSONObject(logonAccount.getAccount(acctId));
		// The getAccount reply has three cases: an error field ends the write as Failed, a message
		// field is taken to mean the account does not exist yet, and anything else is the existing
		// account.
		if (resp.has("error")) {
			return new LogonCreateResult(acctInfo.accountName, LogonCreateResult.LogonCreateOutcome.Failed, resp.getString("error"));
		}
		LogonCreateResult.LogonCreateOutcome createAction;
		if (resp.has("message")) {
			// doesn't exist; add the logon
			resp = new JSONObject(logonAccount.addAccessAccount(buildAccountJson(acctInfo).toString()));
			createAction = LogonCreateResult.LogonCreateOutcome.Added;
		} else {
			// keep the groups the existing account already belongs to
			JSONArray altgroups = resp.optJSONArray("groups");
			if (altgroups != null) {
				for (int i = 0; i < altgroups.length(); i++) {
					JSONObject group = altgroups.getJSONObject(i);
					if (group.has("uid")) acctInfo.allowedGroupIds.add(group.getLong("uid"));
				}
			}
			JSONObject beTest = buildAccountJson(acctInfo);
			// Only the edit payload carries the login id; the add payload does not.
			beTest.put("loginid", acctId);
			// update the account
			resp = new JSONObject(logonAccount.editAccessAccount(beTest.toString()));
			createAction = LogonCreateResult.LogonCreateOutcome.Edited;
		}
		// A failed add or edit names the attempted action in its message, for example "Edited
		// error: " followed by the server's text.
		if (resp.has("error")) {
			return new LogonCreateResult(acctInfo.accountName, LogonCreateResult.LogonCreateOutcome.Failed, String.format("%s error: %s", createAction.name(), resp.getString("error")));
		} else {
			return new LogonCreateResult(acctInfo.accountName, createAction, String.format("Account %s", createAction.name()));
		}
	}

	private JSONObject buildAccountJson(LogonAccountInfo acctInfo) {
		JSONObject temp = new JSONObject();
		temp.put("acctname", acctInfo.accountName);
		temp.put("authtype", "ad");
		temp.put("groups", acctInfo.getAllowedGroupIds());
		temp.put("type", "op");
		// The home directory is reports/<account name> under the MyFiles directory. The email and
		// full name keys are included only when present.
		temp.put("homedir", Paths.get(utilProductPaths.getMyFilesDirectory(), "reports", acctInfo.accountName).toString());
		acctInfo.getEmail().ifPresent(s -> temp.put("email", s));
		acctInfo.getFullName().ifPresent(s -> temp.put("fullname", s));
		return temp;
	}

	@Override
	public boolean performJob() {
		final String methodName = "performJob";
		List<GaiUser> allGroups = dataProvider.getDirectory().getMultipleLayerGroups(GroupTree.getRootUid());
		setPercent(5);
		totalLookups.set(allGroups.size());
		// Each group that yields an account produces its own LogonAccountInfo, and the Set
		// compares by identity. So an account found through two groups is written twice, each time
		// with its own group plus the groups already stored. totalAccounts is set only after every
		// lookup has finished, which keeps the 30–90% scale based on the final count.
		Set<LogonAccountInfo> logonAccounts = allGroups.stream()
				.map(this::lookupLogonAccount)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toSet());
		totalAccounts.set(logonAccounts.size());
		List<LogonCreateResult> createResults = logonAccounts.stream()
				.map(this::createOrUpdateAccount)
				.collect(Collectors.toList());
		// performJob returns true whatever the individual outcomes; failures are reported only
		// through the email.
		emailResults(createResults);
		setPercent(100);
		return true;
	}

	/**
	 * Failed accounts are listed first and successful ones after, each list sorted
	 * case-insensitively by account name. When there are no results at all, the fallback text
	 * about import settings is the whole body.
	 */
	private String buildResultSummary(List<LogonCreateResult> createResults) {
		final StringBuilder msg = new StringBuilder();
		final List<LogonCreateResult> failedAccounts = createResults.stream()
				.filter(r -> r.result == LogonCreateResult.LogonCreateOutcome.Failed)
				.sorted((r1, r2) -> String.CASE_INSENSITIVE_ORDER.compare(r1.account, r2.account))
				.collect(Collectors.toList());
		if (!failedAccounts.isEmpty()) {
			msg.append("The following ").append(failedAccounts.size()).append(" logon accounts had problems being created or updated:\n\n");
			failedAccounts.stream()
					.forEachOrdered(r -> msg.append("\t").append(r.account).append("    -    ").append(r.message).append("\n"));
		}
		List<LogonCreateResult> workingAccounts = createResults.stream()
				.filter(r -> r.result != LogonCreateResult.LogonCreateOutcome.Failed)
				.sorted((r1, r2) -> String.CASE_INSENSITIVE_ORDER.compare(r1.account, r2.account))
				.collect(Collectors.toList());
		if (!workingAccounts.isEmpty()) {
			msg.append("\nThe following ").append(workingAccounts.size()).append(" logon accounts were created or updated:\n\n");
			workingAccounts.stream()
					.forEachOrdered(r -> msg.append("\t").append(r.account).append("    -    ").append(r.result.name()).append("\n"));
		}
		if (msg.length() == 0) {
			msg.append("No logon accounts were found for existing groups. Please check your active directory import settings.");
		}
		return msg.toString();
	}

	private void emailResults(List<LogonCreateResult> createResults) {
		final String methodName = "emailResults";
		// An empty result list counts as not all succeeded, so with email-on-errors enabled, a run
		// that found no accounts still sends mail.
		boolean allAccountsSucceeded = !createResults.stream().filter(r -> r.result == LogonCreateResult.LogonCreateOutcome.Failed).findAny().isPresent() && !createResults.isEmpty();
		if (adManager.getInstance().isEmailAlways() || (adManager.getInstance().isEmailOnErrors() && !allAccountsSucceeded)) {
			final StringBuilder subject = new StringBuilder();
			// The server name prefixes the subject only when that option is on and the name
			// differs from the default "<vendor> <product>" text.
			if (CfsData.cfsConfig.emailServerNameGet()) {
				if (!CfsData.cfsConfig.getServerName().equals(cfsCfgMaster.productInfo.getVendorName() + " " + cfsCfgMaster.productInfo.getProductName())) {
					subject.append(CfsData.cfsConfig.getServerName()).append(": ");
				}
			}
			subject.append(cfsCfgMaster.productInfo.getProductTitle()).append(" : Logon Import Confirmation");
			try {
				MailSender.sendMail(CfsData.cfsConfig.emailAddressAdministratorToGet(), subject.toString(), buildResultSummary(createResults));
				if (logging.getInstance().pminReady()) logging.getInstance().pmin(JOB_SOURCE, methodName, String.format("OK sent(%s)", createResults));
			} catch (EmailException.MailException e) {
				if (logging.getInstance().perrReady()) logging.getInstance().perr(JOB_SOURCE, methodName, "ERROR sending logon import confirmation. " + e);
			}
		}
	}
}
