/*
 * Looks up a login account when it is constructed and keeps two things derived from it: a Base64
 * identity string and an admin flag. Each read method returns an empty result when no account was
 * found. Otherwise it creates a new TemplateRestClient for the base path with the identity as its
 * header and hands the call to it. delete checks only the admin flag. It then builds an identity
 * for the target serial number and sends the bulk delete as that account.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import wc.config.adapter.common.reporttemplates.entity.MinReportTemplate;
import wc.config.adapter.common.reporttemplates.entity.ReportTemplate;

/**
 * Groups related Report Template services together in one class.
 *
 */
public class ReportTemplateComposite implements ReportTemplateRepository
{
    private static final String LOG_NAME = "ReportTemplateBuilderComposite";
    /**
     * This suffix is appended to the base path given to either constructor, so every client
     * request is rooted under it.
     */
    private static final String BASE_PATH_SUFFIX = "/reporttemplatebuilder";

    private final String basePath;
    /**
     * This is empty when the account lookup returned null, and the read methods use that as their
     * guard.
     */
    private final Optional<String> encodedCredentials;
    /**
     * The two constructors test for different account type strings: "admin" when looking up by id,
     * "cloudadmin" when looking up by serial number.
     */
    private final boolean isAdmin;

    /**
     * Creates a new composite class for the account with the given id.
     *
     * @param basePath Base URL of the report template service.
     * @param accountId Id of the account to act as.
     */
    public ReportTemplateComposite(String basePath, int accountId)
    {
        LoginAccount details = ServiceLocator.getAccountStore().getById(accountId);
        this.isAdmin = details != null ? "admin".equals(details.getAccountType()) : false;
        // ofNullable turns a missing account into an empty Optional instead of null.
        this.encodedCredentials = Optional.ofNullable(details != null ? encodeCredentials(details) : null);
        this.basePath = basePath + BASE_PATH_SUFFIX;

    }

    /**
     * Creates a new composite class for the account with the given serial number.
     *
     * @param basePath Base URL of the report template service.
     * @param serialNumber Serial number of the account to act as.
     */
    public ReportTemplateComposite(String basePath, String serialNumber)
    {
        LoginAccount details = ServiceLocator.getAccountStore().findRootLogin(serialNumber);
        this.isAdmin = details != null ? "cloudadmin".equals(details.getAccountType()) : false;
        this.encodedCredentials = Optional.ofNullable(details != null ? encodeCredentials(details) : null);
        this.basePath = basePath + BASE_PATH_SUFFIX;
    }

    @Override
    public String getName()
    {
        // Returns the encoded identity string, or an empty string when no account was found.
        return this.encodedCredentials.orElse("");
    }

    private TemplateRestClient restClient()
    {
        // A new client is built on every call, and each one builds its own SSL context in its
        // constructor.
        return new TemplateRestClient(this.basePath, this.encodedCredentials.orElse(""));
    }

    @Override
    public Optional<ReportTemplate> findById(Long reportId)
    {
        if(! this.encodedCredentials.isPresent()){
            return Optional.empty();
        }
        return this.restClient().getReport(reportId);
    }

    @Override
    public Collection<MinReportTemplate> findAll()
    {
        if(! this.encodedCredentials.isPresent()){
            return Collections.emptySet();
        }
        return this.restClient().listReports();
    }

    @Override
    public Collection<MinReportTemplate> search(String key, String value)
    {
        if(! this.encodedCredentials.isPresent()){
            return Collections.emptySet();
        }
        return this.restClient().findReports(key, value);
    }

    @Override
    public void delete(String accountSerialNumber)
    {
        // When the check fails, nothing is sent and an error is logged.
        if(! this.isAdmin){
            if(AppLogger.getLogger().isErrorEnabled()){
                AppLogger.getLogger().error(LOG_NAME, "removeReports", String.format("ERROR: Unable to remove templates for %s because account is not cloud admin. %s", accountSerialNumber, this.encodedCredentials.isPresent() ? new String(Base64.getDecoder().decode(this.encodedCredentials.get()), StandardCharsets.UTF_8) : "EMPTY"));
            }
            return;
        }
        // The synthetic account carries only the target serial number and the "cloudadmin" type,
        // so the header identifies the account being cleared rather than the caller.
        LoginAccount details = new LoginAccount();
        details.setSerialNumber(accountSerialNumber);
        details.setAccountType("cloudadmin");
        new TemplateRestClient(this.basePath, encodeCredentials(details)).deleteReports();
    }

    private static String encodeCredentials(LoginAccount details)
    {
        // The identity has the form serial|name|admin-flag, where the name is the first name when
        // it is non-empty and the email otherwise. For example, serial "S1", first name "A" and
        // admin false give "S1|A|false", which is then Base64-encoded from its UTF-8 bytes.
        String identity = String.format("%s|%s|%s", details.getSerialNumber(), details.getFirstName() != null && !details.getFirstName().isEmpty() ? details.getFirstName() : details.getEmail(),  details.isAdmin());
        return Base64.getEncoder().encodeToString(identity.getBytes(StandardCharsets.UTF_8));
    }
}
