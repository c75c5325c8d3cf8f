package unnamed;

/**
 * The FTP client connection whose events an {@link FtpClientAdapter} follows.
 */
public interface FtpClient {
}
