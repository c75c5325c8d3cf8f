/*
 * Checks FTP server reply codes against the command that caused them. canHandle checks the
 * greeting when the control connection opens. handleRequest dispatches on the command code to a
 * per-command check of the first reply. verifyReply sends the six transfer commands (codes 13 to
 * 16, 26 and 27) to checks of the completion reply that follows. Each check returns a boolean for
 * an accepted code, throws FtpException with the server message for a listed error code, and
 * throws FtpException.invalidCode naming the command for any other code; the class holds no
 * fields, so results depend only on the arguments.
 */
package unnamed;

/**
 * Implementation of the FTP Protocol State Machine spec in RFC959 (Appendix I).
 * This state machine is used to verify whether a reply code is valid for the
 * corresponding command as per RFC959.
 */
public class FtpReplyStateMachine implements FtpReplyHandler {

	/* (non-Javadoc)
	 * @see unnamed.FtpReplyHandler#canHandle(unnamed.FtpReply)
	 */
	@Override
	public boolean canHandle(FtpReply reply) throws FtpException{
		
		// Only 220 is accepted. 120 and 421 throw with the server text, and any other code, such
		// as 200, reaches invalidCode labelled "open control connection".
		switch (reply.getCode()) {
			case 120:
				throw new FtpException(this,120,reply.getMessage());
			case 421:
				throw new FtpException(this,421,reply.getMessage());
			case 220:
				return true;
			default:
				throw FtpException.invalidCode(this,reply.getCode(),"open control connection");
		}
	}

	/* (non-Javadoc)
	 * @see unnamed.FtpReplyHandler#handleRequest(unnamed.FtpCommand, unnamed.FtpReply)
	 */
	@Override
	public boolean handleRequest(FtpCommand command, FtpReply reply) throws FtpException {
		// Maps the numeric command code to its reply check. Each check returns true or false for
		// an accepted reply. It throws FtpException with the server message for a listed
		// error code, and an invalid-code error for any code not listed. Code 31 has no case and
		// reaches the default throw.
		switch (command.getCode()) {
		case 0:
			return checkUser(reply);
		case 1:
			return checkPass(reply);
		case 2:
			return checkAcct(reply);
		case 3:
			return checkCwd(reply);
		case 4:
			return checkCdup(reply);
		case 5:
			return checkSmnt(reply);
		case 6:
			return checkRein(reply);
		case 7:
			return checkQuit(reply);
		case 8:
			return checkPort(reply);
		case 9:
			return checkPasv(reply);
		case 10:
			return checkType(reply);
		case 11:
			return checkStru(reply);
		case 12:
			return checkMode(reply);
		case 13:
			return checkRetr(reply);
		case 14:
			return checkStor(reply);
		case 15:
			return checkStou(reply);
		case 16:
			return checkAppe(reply);
		case 17:
			return checkAllo(reply);
		case 18:
			return checkRest(reply);
		case 19:
			return checkRnfr(reply);
		case 20:
			return checkRnto(reply);
		case 21:
			return checkAbor(reply);
		case 22:
			return checkDele(reply);
		case 23:
			return checkRmd(reply);
		case 24:
			return checkMkd(reply);
		case 25:
			return checkPwd(reply);
		case 26:
			return checkList(reply);
		case 27:
			return checkNlst(reply);
		case 28:
			return checkSite(reply);
		case 29:
			return checkSyst(reply);
		case 30:
			return checkStat(reply);
		// Case order does not matter here: 33 goes to checkStatFile, which accepts only 213, while
		// 30 goes to checkStat, which also accepts 211 and 212.
		case 33:
			return checkStatFile(reply);
		case 32:
			return checkNoop(reply);
		default:
			// Unlike the per-reply defaults, this passes the command's code, not a reply code, in
			// the code argument.
			throw new FtpException(this,command.getCode()," is not a valid FTP command");
		}
	}

	
	/**
	 * A true result does not tell 230 apart from 331 or 332. A caller that must know whether PASS
	 * or ACCT comes next has to read the reply code itself.
	 */
	public boolean checkUser(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 230:
		case 331:
		case 332:
			return true;
		case 421:
		case 500:
		case 501:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"USER");
		}
	}
	
	/**
	 * 202 is accepted here along with 230 and 332, and 503 joins the error codes that throw with
	 * the server message.
	 */
	public boolean checkPass(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 202:
		case 230:
		case 332:
			return true;
		case 421:
		case 500:
		case 501:
		case 502:
		case 503:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"PASS");
		}		
	}
	
	public boolean checkAcct(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 202:
		case 230:
			return true;
		case 421:
		case 500:
		case 501:
		case 503:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"ACCT");
		}
	}
	
	/**
	 * CWD and CDUP share identical lists in separate methods, so editing one leaves the other
	 * unchanged.
	 */
	public boolean checkCwd(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 250:
			return true;
		case 421:
		case 500:
		case 501:
		case 502:
		case 530:
		case 550:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"CWD");
		}
	}
	
	public boolean checkCdup(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 250:
			return true;
		case 421:
		case 500:
		case 501:
		case 502:
		case 530:
		case 550:
			throw new FtpException(this,reply.getCode(),reply.getMessage());		
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"CDUP");
		}
	}
	
	/**
	 * SMNT also accepts 202, which CWD and CDUP would send to invalidCode.
	 */
	public boolean checkSmnt(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 202:
		case 250:
			return true;
		case 421:
		case 500:
		case 501:
		case 502:
		case 530:
		case 550:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"SMNT");
		}
	}
	
	/**
	 * Here 120 sits with the error codes and throws with the server text; only 220 returns true.
	 */
	public boolean checkRein(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 120:
		case 421:
		case 500:
		case 502:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		case 220:
			return true;
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"REIN");
		}
	}

	/**
	 * 421 is not listed, so a 421 after QUIT reaches invalidCode labelled "QUIT" rather than the
	 * plain server-message exception.
	 */
	public boolean checkQuit(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 221:
			return true;
		case 500:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"QUIT");
		}
	}

	public boolean checkPort(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 200:
			return true;
		case 421:
		case 500:
		case 501:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"PORT");
		}
	}
	
	/**
	 * Only 227 is accepted. The reply message is not read here, so any address it carries is for
	 * the caller to parse.
	 */
	public boolean checkPasv(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 227:
			return true;
		case 421:
		case 500:
		case 501:
		case 502:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"PASV");
		}
	}
	
	/**
	 * TYPE, STRU and MODE share one list: 200 is accepted, and 504 throws along with the common
	 * errors.
	 */
	public boolean checkType(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 200:
			return true;
		case 421:
		case 500:
		case 501:
		case 504:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"TYPE");
		}
	}
	
	public boolean checkStru(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 200:
			return true;
		case 421:
		case 500:
		case 501:
		case 504:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"STRU");
		}
	}
	
	public boolean checkMode(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 200:
			return true;
		case 421:
		case 500:
		case 501:
		case 504:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"MODE");
		}
	}
	
	/**
	 * There are three outcomes. For example, 150 returns true, 110 returns false, 550 throws with
	 * the server message, and 999 reaches invalidCode labelled "RETR".
	 */
	public boolean checkRetr(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 110:
			return false;
		case 125:
		case 150:
			return true;
		case 421:
		case 425:
		case 426:
		case 450:
		case 451:
		case 500:
		case 501:
		case 530:
		case 550:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"RETR");
		}
	}
	
	/**
	 * STOR and STOU have identical lists that add 452, 532 and 551 to 553 to the RETR errors, but
	 * not 550.
	 */
	public boolean checkStor(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 110:
			return false;
		case 125:
		case 150:
			return true;
		case 421:
		case 425:
		case 426:
		case 450:
		case 451:
		case 452:
		case 500:
		case 501:
		case 530:
		case 532:
		case 551:
		case 552:
		case 553:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"STOR");
		}
	}

	public boolean checkStou(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 110:
			return false;
		case 125:
		case 150:
			return true;
		case 421:
		case 425:
		case 426:
		case 450:
		case 451:
		case 452:
		case 500:
		case 501:
		case 530:
		case 532:
		case 551:
		case 552:
		case 553:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"STOU");
		}
	}
	
	/**
	 * APPE follows STOR's list and also throws on 502 and 550, which reach invalidCode under STOR
	 * and STOU.
	 */
	public boolean checkAppe(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 110:
			return false;
		case 125:
		case 150:
			return true;
		case 421:
		case 425:
		case 426:
		case 450:
		case 451:
		case 452:
		case 500:
		case 501:
		case 502:
		case 530:
		case 532:
		case 550:
		case 551:
		case 552:
		case 553:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"APPE");
		}
	}

	/**
	 * 202 is accepted alongside 200, so a true result can come from either code.
	 */
	public boolean checkAllo(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 200:
		case 202:
			return true;
		case 421:
		case 500:
		case 501:
		case 504:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"ALLO");
		}
	}
	
	/**
	 * REST and RNFR both accept only 350; RNFR also throws on 450 and 550.
	 */
	public boolean checkRest(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 350:
			return true;
		case 421:
		case 500:
		case 501:
		case 502:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"REST");
		}
	}
	
	public boolean checkRnfr(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 350:
			return true;
		case 421:
		case 450:
		case 500:
		case 501:
		case 502:
		case 530:
		case 550:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"RNFR");
		}
	}
	
	/**
	 * 503 and 532 are listed errors for RNTO but not for RNFR.
	 */
	public boolean checkRnto(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 250:
			return true;
		case 421:
		case 500:
		case 501:
		case 502:
		case 503:
		case 530:
		case 532:
		case 553:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"RNTO");
		}
	}
	
	/**
	 * Both 225 and 226 return true; there is no false outcome.
	 */
	public boolean checkAbor(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 225:
		case 226:
			return true;
		case 421:
		case 500:
		case 501:
		case 502:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"ABOR");
		}
	}
	
	public boolean checkDele(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 250:
			return true;
		case 421:
		case 450:
		case 500:
		case 501:
		case 502:
		case 530:
		case 550:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"DELE");
		}
	}
	
	public boolean checkRmd(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 250:
			return true;
		case 421:
		case 500:
		case 501:
		case 502:
		case 530:
		case 550:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"RMD");
		}
	}
	
	/**
	 * MKD and PWD accept 257. PWD has no 530 in its list, so 530 there reaches invalidCode.
	 */
	public boolean checkMkd(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 257:
			return true;
		case 421:
		case 500:
		case 501:
		case 502:
		case 530:
		case 550:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"MKD");
		}
	}
	
	public boolean checkPwd(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 257:
			return true;
		case 421:
		case 500:
		case 501:
		case 502:
		case 550:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"PWD");
		}
	}

	/**
	 * The booleans run opposite to RETR for completion codes: 226 or 250 arriving as the first
	 * LIST reply returns false, while the same code after RETR reaches invalidCode.
	 */
	public boolean checkList(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 125:
		case 150:
			return true;
		case 226:
		case 250:
			return false;
		case 421:
		case 425:
		case 426:
		case 450:
		case 451:
		case 500:
		case 501:
		case 502:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"LIST");
		}
	}
	
	public boolean checkNlst(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 125:
		case 150:
			return true;
		case 226:
		case 250:
			return false;
		case 421:
		case 425:
		case 426:
		case 450:
		case 451:
		case 500:
		case 501:
		case 502:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"NLST");
		}
	}
	
	/**
	 * 421 is missing from this list, so a 421 after SITE reaches invalidCode labelled "SITE".
	 */
	public boolean checkSite(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 200:
		case 202:
			return true;
		case 500:
		case 501:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"SITE");
		}
	}
	
	public boolean checkSyst(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 215:
			return true;
		case 421:
		case 500:
		case 501:
		case 502:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"SYST");
		}
	}
	
	/**
	 * Any of 211, 212 or 213 returns true; 450 is a listed error.
	 */
	public boolean checkStat(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 211:
		case 212:
		case 213:
			return true;
		case 421:
		case 450:
		case 500:
		case 501:
		case 502:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"STAT");
		}
	}
	
	/**
	 * This uses the same "STAT" label as checkStat, so invalidCode messages from the two cannot be
	 * told apart by label.
	 */
	public boolean checkStatFile(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 213:
			return true;
		case 421:
		case 450:
		case 500:
		case 501:
		case 502:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"STAT");
		}		
	}
	
	/**
	 * Only 200 is accepted; 421 and 500 throw with the server message.
	 */
	public boolean checkNoop(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 200:
			return true;
		case 421:
		case 500:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"NOOP");
		}		
	}
	
	/* (non-Javadoc)
	 * @see unnamed.FtpReplyHandler#verifyReply(unnamed.FtpCommand, unnamed.FtpReply)
	 */
	@Override
	public boolean verifyReply(FtpCommand command, FtpReply reply) throws FtpException{
		
		// The accepted command codes match those whose first-reply checks can return true for 125
		// or 150. Any other code throws the same message as the default in handleRequest.
		switch (command.getCode()) {
		case 13:
			return checkRetrData(reply);
		case 14:
			return checkStorData(reply);
		case 15:
			return checkStouData(reply);
		case 16:
			return checkAppeData(reply);
		case 26:
			return checkListData(reply);
		case 27:
			return checkNlstData(reply);
		default:
			throw new FtpException(this,command.getCode()," is not a valid FTP command");
		}
	}
	
	/**
	 * At completion, 125 is an error that throws with the server message. 226 and 250 are the only
	 * codes that return true, and no code returns false.
	 */
	public boolean checkRetrData(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 226:
		case 250:
			return true;
		case 125:
		case 421:
		case 425:
		case 426:
		case 450:
		case 451:
		case 452:
		case 500:
		case 501:
		case 530:
		case 532:
		case 551:
		case 552:
		case 553:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"RETR");
		}
	}

	/**
	 * Unlike checkAppe, this list omits 502 and 550, so those codes reach invalidCode labelled
	 * "APPE".
	 */
	public boolean checkAppeData(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 226:
		case 250:
			return true;
		case 125:
		case 421:
		case 425:
		case 426:
		case 450:
		case 451:
		case 452:
		case 500:
		case 501:
		case 530:
		case 532:
		case 551:
		case 552:
		case 553:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"APPE");
		}
	}
	
	/**
	 * 125 is not listed here, so a second preliminary reply after LIST reaches invalidCode instead
	 * of the server-message exception.
	 */
	public boolean checkListData(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 226:
		case 250:
			return true;
		case 421:
		case 425:
		case 426:
		case 450:
		case 451:
		case 500:
		case 501:
		case 502:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"LIST");
		}
	}

	public boolean checkNlstData(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 226:
		case 250:
			return true;
		case 421:
		case 425:
		case 426:
		case 450:
		case 451:
		case 500:
		case 501:
		case 502:
		case 530:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"NLST");
		}
	}

	/**
	 * This list matches checkRetrData and checkStouData code for code; only the invalidCode label
	 * differs.
	 */
	public boolean checkStorData(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 226:
		case 250:
			return true;
		case 125:
		case 421:
		case 425:
		case 426:
		case 450:
		case 451:
		case 452:
		case 500:
		case 501:
		case 530:
		case 532:
		case 551:
		case 552:
		case 553:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"STOR");
		}
	}
	
	public boolean checkStouData(FtpReply reply) throws FtpException {
		switch (reply.getCode()) {
		case 226:
		case 250:
			return true;
		case 125:
		case 421:
		case 425:
		case 426:
		case 450:
		case 451:
		case 452:
		case 500:
		case 501:
		case 530:
		case 532:
		case 551:
		case 552:
		case 553:
			throw new FtpException(this,reply.getCode(),reply.getMessage());
		default:
			throw FtpException.invalidCode(this,reply.getCode(),"STOU");
		}
	}
}
