/*
 * Builds email and notification events from account and license lookups and queues them on the
 * shared WCEventThread. Most public methods either fill an event directly or delegate to one of
 * three private-style builders (queuePasswordEmail, queueRequestEmail,
 * queueTemporaryPasswordEmail), and each returns the boolean from queueEvent, or false when a
 * precondition fails before queuing. The root login and license are found through ServiceLocator
 * by serial number or email, and resolveFromAddress picks the sender address from them.
 * Constructing the adapter registers one static handler with the event thread, so every instance
 * shares that handler.
 */
package unnamed;

import java.util.Date;
import java.util.Map;

import wc.utils.event.WCEventThread;
import wc.utils.logging.logging;

public class CustomerEmailAdapter implements AccessPolicy {

    /**
     * Tag passed as the first argument to both loggers used below.
     */
    private static final String LOG_SOURCE = "CustomerEmailCloudAdapter";
    /**
     * Static, so every adapter instance registers and shares this same handler object.
     */
    private static final EmailEventHandler eventHandler = new EmailEventHandler();

    /**
     * Registers the shared handler through addProxyEventHandlerOnce; the same static instance is
     * passed on every construction.
     */
    public CustomerEmailAdapter() {
        /*
            Set up the event handler.
         */
        WCEventThread.getInstance().addProxyEventHandlerOnce(eventHandler);

    }



    /**
     * Queue the registration email for sending
     */
    @Override
    public boolean queueRegistrationEmail(String email) {
        // Returns false when the email equals MailSender.mailAddress or the account has no API
        // key; see queuePasswordEmail.
        return queuePasswordEmail( email, EmailType.NEW_REGISTRATION );
    }

    /**
     * Queue the registration of a new logon Account email.
     */
    @Override
    public boolean queueLogonAccountEmail(String email) {
        // Same path and failure cases as queueRegistrationEmail, only with a different email type.
        return queuePasswordEmail(email, EmailType.NEW_LOGON_ACCOUNT);
    }

    @Override
    public boolean queueHybridRegistrationEmail(String email, String title) {
        // Unlike the password builders, this path does not check the API key and sets no message
        // on the event.
        return queueRequestEmail(email, title, EmailType.NEW_HYBRID_REGISTRATION);
    }

    @Override
    public boolean queueActiveDirectoryRegistrationEmail( String email, String title ) {
        // Returns false without queuing when the account found for this email has no API key.
        return queueTemporaryPasswordEmail( email, title, EmailType.NEW_ACTIVE_DIRECTORY_REGISTRATION );
    }

    @Override
    public boolean queueAccountEvent(DeviceAddress account) {
        // The root login, the license and the pairing role are all looked up from the device's
        // serial number; the role is the code of the value returned by find(false).
        LoginAccount cloudAccount = ServiceLocator.getAccountStore().findRootLogin( account.getSerialNumber() );
        LicenseInfo2 license = ServiceLocator.getDefaultAccess().findBySerial( account.getSerialNumber() );
        String role = ServiceLocator.getPairingService( account ).find( false ).getCode();

        // The sender comes from resolveFromAddress, so a type-two license with a registered site
        // uses the site's address.
        return WCEventThread.getInstance().queueEvent( new NewAccessKeyEvent(
            license.getCompanyName(),
            resolveFromAddress(cloudAccount, license),
            license.isTypeFour(),
            role));
    }

    @Override
    public boolean queueAccountMessage(DeviceAddress account, String details) {
        // Message and notice differ only in the flag passed to ImportResultEvent and in whether
        // details or a summary is set.
        NotificationEvent event = new ImportResultEvent( true );
        LicenseInfo2 license = ServiceLocator.getDefaultAccess().findBySerial( account.getSerialNumber() );
        event.setFromAddress( resolveFromAddress(
                ServiceLocator.getAccountStore().findRootLogin( account.getSerialNumber() ),
                license ));
        event.setCompanyName( license.getCompanyName() );
        event.setDetails( details );
        return WCEventThread.getInstance().queueEvent( event );
    }

    @Override
    public boolean queueAccountNotice(DeviceAddress account, String summary) {
        // Sets the summary instead of details, with false passed to ImportResultEvent.
        NotificationEvent event = new ImportResultEvent( false );
        LicenseInfo2 license = ServiceLocator.getDefaultAccess().findBySerial( account.getSerialNumber() );
        event.setSummary(summary);
        event.setFromAddress( resolveFromAddress(
                ServiceLocator.getAccountStore().findRootLogin( account.getSerialNumber() ),
                license));
        event.setCompanyName( license.getCompanyName() );
        return WCEventThread.getInstance().queueEvent( event );
    }

    @Override
    public boolean queueForgotPasswordEmail(String email) {
        return queuePasswordEmail( email, EmailType.FORGOT_PASSWORD );
    }

    @Override
    public boolean queueMspRegistrationEmail(String email) {
        return queuePasswordEmail( email, EmailType.NEW_MSP_REGISTRATION );
    }

    @Override
    public boolean queueAccountInfoEmail(String subEmail) {
        // The account is found by email, and passwordChangedType then picks the standard or
        // customer-supported type from its root flag and account type.
        LoginAccount account = ServiceLocator.getAccountStore().lookup( subEmail );
        LicenseInfo2 license = ServiceLocator.getDefaultAccess().findBySerial( account.getSerialNumber() );
        PasswordEmailEvent event = new PasswordEmailEvent( passwordChangedType(account) );
        event.setSubject( account.getEmail() );
        event.setContent( license.getCompanyName() );
        // The license port value is passed to setPriority.
        event.setPriority( license.getPort() );
        return WCEventThread.getInstance().queueEvent( event );
    }

    @Override
    public boolean queueSupportEmail( String email, String message, int cause ) {
        // Sender is the agent's own email, and the license is found through the agent's serial
        // number.
        LoginAccount agent = ServiceLocator.getAccountStore().lookup( email );
        LicenseInfo2 license = ServiceLocator.getDefaultAccess().findBySerial( agent.getSerialNumber() );
        TwoFormAuthenticationPromptEvent event = new TwoFormAuthenticationPromptEvent(email, message, cause);
        event.setAdmin( "support@helpdesk.example" );
        event.setFromAddress( agent.getEmail() );
        event.setCompanyName( license.getCompanyName() );
        event.setPort( license.getPort() );
        // Map.of builds an unmodifiable map that rejects nulls, so a null message throws
        // NullPointerException here before anything is queued.
        event.setParameters( Map.<String,Object>of("token", message ));
        return WCEventThread.getInstance().queueEvent( event );
    }

    /**
     * Fills a report event from the root login and license found for the email; the expiration
     * date is a long passed to the Date constructor.
     */
    private boolean queueRequestEmail(String email, String title, EmailType type) {
        LoginAccount root = ServiceLocator.getAccountStore().lookup(email);
        LicenseInfo2 license = ServiceLocator.getDefaultAccess().findBySerial(root.getSerialNumber());
        ReportDetailsEvent event = new ReportDetailsEvent(type);
        event.setFromAddress(root.getEmail());
        event.setCompanyName(license.getCompanyName());
        event.setPort(license.getPort());
        event.setTitle(title);
        event.setDate2(new Date(license.getExpirationDate()));
        return WCEventThread.getInstance().queueEvent(event);
    }

    /**
     * Same fields as queueRequestEmail plus the API key as the message, so a missing key ends with
     * false after logging.
     */
    private boolean queueTemporaryPasswordEmail( String email, String title, EmailType type ) {
        LoginAccount root = ServiceLocator.getAccountStore().lookup( email );
        LicenseInfo2 license = ServiceLocator.getDefaultAccess().findBySerial( root.getSerialNumber() );
        // The check comes after both lookups, so a failed lookup fails first and this only guards
        // the key itself.
        if( null == root.getApiKey() ) {
            if(logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, "queuePasswordChangedEmail", "Unable to retrieve temporary password for username " + email);
            }
            return false;

        }
        ReportDetailsEvent event = new ReportDetailsEvent( type );
        event.setFromAddress( root.getEmail() );
        event.setCompanyName( license.getCompanyName() );
        event.setPort( license.getPort() );
        event.setMessage( root.getApiKey() );
        event.setTitle( title );
        event.setDate2( new Date( license.getExpirationDate() ));
        return WCEventThread.getInstance().queueEvent( event );
    }

    /**
     * Root accounts and accounts whose type is neither "admin" nor "cloudadmin" get
     * FORGOT_PASSWORD; for example a non-root "cloudadmin" gets
     * FORGOT_PASSWORD_CUSTOMER_SUPPORTED, while a root "admin" gets FORGOT_PASSWORD. A non-root
     * account needs a non-null type because equals is called on it.
     */
    public EmailType forgotPasswordType( LoginAccount account ) {
        if( account.isRoot() || (!account.getAccountType().equals("admin") && !account.getAccountType().equals("cloudadmin"))) {
            return EmailType.FORGOT_PASSWORD;
        }
        return EmailType.FORGOT_PASSWORD_CUSTOMER_SUPPORTED;
    }

    /**
     * Determines which type of password-changed email we should send. For the root account or an account
     * that is not an admin account we send the standard email, otherwise we send the customer supported version.
     */
    public EmailType passwordChangedType( LoginAccount account ) {
        if( account.isRoot() || (!account.getAccountType().equals("admin") && !account.getAccountType().equals("cloudadmin"))) {
            return EmailType.PASSWORD_CHANGED;
        }
        return EmailType.PASSWORD_CHANGED_CUSTOMER_SUPPORTED;
    }

    /**
     * testEmail must be non-null because equals is called on it; it is refused when it matches the
     * configured MailSender.mailAddress.
     */
    public boolean queuePasswordEmail(String testEmail, EmailType email) {
        if(testEmail.equals( MailSender.mailAddress ) ) {
            if( AppLogger.getInstance().isErrorEnabled() ) {
                AppLogger.getInstance().error(LOG_SOURCE, "queuePasswordChangedEmail", "Cannot send password change email for logon account with email not configured");
            }
            return false;
        }

        LoginAccount root = ServiceLocator.getAccountStore().lookup( testEmail );
        LicenseInfo2 license = ServiceLocator.getDefaultAccess().findBySerial( root.getSerialNumber() );
        // An account without an API key cannot be mailed its temporary password, so nothing is
        // queued.
        if( null == root.getApiKey() ) {
            if(logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_SOURCE, "queuePasswordChangedEmail", "Unable to retrieve temporary password for username " + testEmail);
            }
            return false;
        }

        // Only FORGOT_PASSWORD is refined per account through forgotPasswordType; every other type
        // is sent as given.
        EmailType actualType = (email == EmailType.FORGOT_PASSWORD) ? forgotPasswordType( root ) : email;
        ReportDetailsEvent event = new ReportDetailsEvent( actualType );
        // Of the builders, only this one sets the account address and the accountname parameter on
        // the event.
        event.setAccount( DeviceAddress.ofSerial( root.getSerialNumber() ));
        event.setFromAddress( root.getEmail() );
        event.setCompanyName( license.getCompanyName() );
        event.setPort( license.getPort() );
        event.setMessage( root.getApiKey() );
        event.setDate2( new Date( license.getExpirationDate() ));
        // Adds the first name under "accountname" to the parameter map the event itself returns.
        event.getParameters().put("accountname", root.getFirstName() );
        return WCEventThread.getInstance().queueEvent( event );
    }

    /**
     * These overloads queue the caller-built event unchanged, with no lookups or sender
     * resolution.
     */
    @Override
    public boolean queueEmailEvent(ExtraDataEvent customEmailEvent) {
        return WCEventThread.getInstance().queueEvent( customEmailEvent );
    }

    @Override
    public boolean queueEmailEvent(BulkEmailEvent bulkEmailEvent) {
        return WCEventThread.getInstance().queueEvent( bulkEmailEvent );
    }

    @Override
    public boolean queueEmailEvent(MspStatusEmail copy) {
        return WCEventThread.getInstance().queueEvent( copy );
    }

    @Override
    public boolean queueEmailEvent(LicenseExceededEvent copy) {
        return WCEventThread.getInstance().queueEvent( copy );
    }

    @Override
    public boolean queueEmailEvent(ReportEvent copy) {
        return WCEventThread.getInstance().queueEvent( copy );
    }

    @Override
    public boolean queueEmailEvent(ServerConnectEvent digestCopy) {
        return WCEventThread.getInstance().queueEvent( digestCopy );
    }

    @Override
    public boolean queueEmailEvent(StorageUsageEvent reportCopy) {
        return WCEventThread.getInstance().queueEvent( reportCopy );
    }

    @Override
    public boolean queueReplyEmail(ReplyEmailEvent copy) {
        // The client name serves as the serial for both lookups; the root email is set first and
        // is replaced only in the type-two case below.
        LoginAccount root = ServiceLocator.getAccountStore().findRootLogin( copy.getClientName() );
        LicenseInfo2 license = ServiceLocator.getDefaultAccess().findBySerial( copy.getClientName() );
        copy.setFromAddress( root.getEmail() );
        /*
            If the company has a TYPE_2 license and there is an associated site then use that as the
            from email
         */
        if(license.isTypeTwo()) {
            // Applies the same rule as resolveFromAddress inline: -1 means the company has no
            // site, so the root email stays.
            int siteID = ServiceLocator.getIdRegistry().getMspIdOfCompany( license.getCompanyId() );
            if( siteID != -1 ) {
                copy.setFromAddress( ServiceLocator.getIdRegistry().getById( siteID ).getEmailAddress() );
            }
        }
        copy.setCompanyName( license.getCompanyName() );
        return WCEventThread.getInstance().queueEvent( copy );
    }

    @Override
    public boolean queueTemplatedEvent(TemplatedEvent event) {
        // Both lookups use the serial of the event's own account; the event's other fields are
        // left as the caller set them.
        event.setFromAddress( resolveFromAddress(
            ServiceLocator.getAccountStore().findRootLogin( event.getAccount().getSerialNumber() ),
            ServiceLocator.getDefaultAccess().findBySerial( event.getAccount().getSerialNumber() )));

        return WCEventThread.getInstance().queueEvent( event );
    }

    /**
     * For a type-two license whose company maps to site id 42, returns the email of registry entry
     * 42; for id -1 or any other license type, returns the root login's email.
     */
    private static String resolveFromAddress(LoginAccount cloudAccount, LicenseInfo2 license) {
        if(license.isTypeTwo()) {
            int siteID = ServiceLocator.getIdRegistry().getMspIdOfCompany( license.getCompanyId() );
            if( siteID != -1 ) {
                return ServiceLocator.getIdRegistry().getById( siteID ).getEmailAddress();
            }
            return cloudAccount.getEmail();
        } else {
            return cloudAccount.getEmail();
        }
    }

}
