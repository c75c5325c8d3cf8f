/*
 * Contract for a reply handler: whether it takes a reply, whether the reply fits the command sent,
 * and how it processes that reply.
 */
package unnamed;

public interface FtpReplyHandler {

    boolean canHandle(FtpReply reply) throws FtpException;

    boolean verifyReply(FtpCommand command, FtpReply reply) throws FtpException;

    boolean handleRequest(FtpCommand command, FtpReply reply) throws FtpException;

} // interface FtpReplyHandler
