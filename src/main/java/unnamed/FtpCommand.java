package unnamed;

/**
 * The FTP commands of RFC 959, each with the number that the reply checks of
 * {@link FtpReplyStateMachine} go by.
 */
public enum FtpCommand {

	USER(0), PASS(1), ACCT(2), CWD(3), CDUP(4), SMNT(5), REIN(6), QUIT(7), PORT(8), PASV(9),
	TYPE(10), STRU(11), MODE(12), RETR(13), STOR(14), STOU(15), APPE(16), ALLO(17), REST(18),
	RNFR(19), RNTO(20), ABOR(21), DELE(22), RMD(23), MKD(24), PWD(25), LIST(26), NLST(27),
	SITE(28), SYST(29), STAT(30), HELP(31), NOOP(32), STAT_FILE(33);

	private final int code;

	FtpCommand(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
