/*
 * Describes the mail server settings an implementation supplies. The default toConnectionSettings
 * copies them into a MailServerSettings. A password starting with "0x" is hex-decoded and
 * decrypted with CipherKey; any other password is used as is.
 */
package unnamed;

/**
 * Interface used to dynamically discover the email configuration.
 */
public interface EmailConfig {
    public String getEmailServer();
    /**
     * Lets an implementation rewrite the recipient before sending.
     */
    public String modifyToRecipient( String toRecipient );
    public String getFromRecipient();
    public String getLogin();
    public String getPassword();
    public int getPort();
    public boolean isSecure();

    /**
     * new String(byte[]) decodes the decrypted bytes with the platform default charset.
     */
    default MailServerSettings toConnectionSettings() {
           return MailServerSettings.builder()
                    .server( getEmailServer() )
                    .port( getPort() )
                    .login( getLogin() )
                    .password( null != getPassword() && getPassword().startsWith( "0x" ) ?
                                      new String(CipherKey.getInstance().decrypt( NtlmUtils.hexStringToBytes( getPassword() ))):
                                      getPassword() )
                            .secure( isSecure() ).build();
    }

}
