/*
 * Picks the email template type for password and logon-account messages on the non-cloud
 * installation, and builds events that go onto the shared WCEventThread queue. Accounts come from
 * the ServiceLocator account store, and licenses come from the default access, looked up by the
 * account's serial number. The outgoing events reuse generic fields: subject holds the recipient
 * address, content holds the company name and priority holds the license port. The EmailType
 * values chosen here are the ones NonCloudEmailSender switches on.
 */
package unnamed;

import wc.utils.event.WCEventThread;

public class CustomerEmailNonCloudAdapter extends CustomerEmailAdapter {
	private static String logSource = "CustomerEmailNonCloudAdapter";

	@Override
	public EmailType forgotPasswordType(LoginAccount account) {
		// The AD check runs first and is case-sensitive. An account with customer name "AD" gets
		// AD_ACCOUNT_ERROR whatever its first name, so customer "AD" with first name "admin" still
		// gets AD_ACCOUNT_ERROR.
		if (account.getCustomerName().equals("AD")) {
			return EmailType.AD_ACCOUNT_ERROR;
		}

		// The first name is compared without case, so "Admin" or "ADMIN" gets the plain
		// FORGOT_PASSWORD type. Every other account gets the customer-supported variant.
		if(account.getFirstName().equalsIgnoreCase("admin")) {
			return EmailType.FORGOT_PASSWORD;
		}

		return EmailType.FORGOT_PASSWORD_CUSTOMER_SUPPORTED;
	}

	@Override
	public boolean queueRegistrationEmail(String serialNumber) {
		// AD account need email for AD account
		LoginAccount accountRecord = ServiceLocator.getAccountStore().findByUsername(serialNumber);
		EmailType emailType = EmailType.NEW_NONCLOUD_LOGON_ACCOUNT;
		// The serial number is looked up as a username. If no account is found, the default type
		// stays in place. The comparison ignores case, so a customer name of "ad" also selects the
		// AD template.
		if(accountRecord != null && "AD".equalsIgnoreCase(accountRecord.getCustomerName())) {
			emailType = EmailType.NEW_NONCLOUD_AD_LOGON_ACCOUNT;
		}
		return queuePasswordEmail(serialNumber, emailType);
	}

	@Override
	public boolean queueLogonAccountEmail(String loginName) {
		// AD account need email for AD account
		LoginAccount accountRecord = ServiceLocator.getAccountStore().findByUsername(loginName);
		EmailType emailType = EmailType.NEW_NONCLOUD_LOGON_ACCOUNT;
		// Same selection as for registration: the AD type only when an account exists and its
		// customer name matches "AD" in any case.
		if(accountRecord != null && "AD".equalsIgnoreCase(accountRecord.getCustomerName())) {
			emailType = EmailType.NEW_NONCLOUD_AD_LOGON_ACCOUNT;
		}
		return queuePasswordEmail(loginName, emailType);
	}

	@Override
	public boolean queueAccountInfoEmail(String login) {
		LoginAccount accountRecord = ServiceLocator.getAccountStore().findByUsername(login);
		// The license is found through the account's serial number, not through the login name.
		LicenseInfo2 license = ServiceLocator.getDefaultAccess().lookupLicense(accountRecord.getSerialNumber());

		EmailType type = EmailType.PASSWORD_CHANGED_CUSTOMER_SUPPORTED;
		// This choice is keyed on the login name, whereas forgotPasswordType checks the account's
		// first name.
		if(login.equalsIgnoreCase("admin")) {
			type = EmailType.PASSWORD_CHANGED;
		}

		PasswordEmailEvent event = new PasswordEmailEvent(type);
		// The account's email goes into subject, which the sender splits as the recipient list.
		event.setSubject(accountRecord.getEmail());
		event.setContent(license.getCompanyName());
		event.setPriority(license.getPort());
		return WCEventThread.getInstance().queueEvent(event);
	}

	/**
	 * The stand-alone has no root account of the client: the alert goes from the administrator's
	 * address of the settings, with the company name of this installation.
	 */
	@Override
	public boolean queueReplyEmail(ReplyEmailEvent copy) {
		copy.setFromAddress(CfsData.cfsConfig.emailAddressAdministratorToGet());
		// The client name is passed to findBySerial as the serial number that identifies the
		// license record.
		copy.setCompanyName(ServiceLocator.getDefaultAccess().findBySerial(copy.getClientName()).getCompanyName());
		return WCEventThread.getInstance().queueEvent(copy);
	}

	/**
	 * The list conversion report goes from the administrator's address of the settings too: a
	 * fresh install has no logon account to take it from.
	 */
	@Override
	public boolean queueTemplatedEvent(TemplatedEvent event) {
		event.setFromAddress(CfsData.cfsConfig.emailAddressAdministratorToGet());
		return WCEventThread.getInstance().queueEvent(event);
	}

	@Override
	public boolean queueSupportEmail(String login, String email, int days) {
		LoginAccount accountRecord = ServiceLocator.getAccountStore().findByUsername(login);
		LicenseInfo2 license = ServiceLocator.getDefaultAccess().lookupLicense(accountRecord.getSerialNumber());

		TwoFormAuthenticationPromptEvent event = new TwoFormAuthenticationPromptEvent(login,email,days);
		// The administrator address from the settings is carried alongside the account's own
		// email, which stays the recipient.
		event.setAdmin(CfsData.cfsConfig.emailAddressAdministratorToGet());
		event.setSubject(accountRecord.getEmail());
		event.setContent(license.getCompanyName());
		event.setPriority(license.getPort());
		return WCEventThread.getInstance().queueEvent(event);
	}
}
