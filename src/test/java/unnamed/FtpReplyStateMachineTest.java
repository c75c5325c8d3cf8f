package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FTP reply checks against a real FTP server on loopback: a login, a passive listing and a
 * file fetch pass them, a missing file and a wrong password are refused with the server's text.
 */
public class FtpReplyStateMachineTest {

	@TempDir
	Path home;

	private FtpServer server;
	private int port;
	private final FtpReplyStateMachine machine = new FtpReplyStateMachine();

	/** An FTP server on loopback with one user, reader/secret, at home; its users file is written to users. */
	public static FtpServer startFtp(Path home, Path users) throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		serverFactory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory factory = new PropertiesUserManagerFactory();
		factory.setFile(Files.createFile(users).toFile());
		UserManager userManager = factory.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("reader");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		userManager.save(user);
		serverFactory.setUserManager(userManager);
		FtpServer server = serverFactory.createServer();
		server.start();
		return server;
	}

	@BeforeEach
	void startServer() throws Exception {
		Files.writeString(home.resolve("report.txt"), "hello over ftp\n");
		server = startFtp(home, home.resolve("users.properties"));
		port = ((DefaultFtpServer) server).getListener("default").getPort();
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	@Test
	void listsAndFetchesAFileThroughTheReplyChecks() throws Exception {
		try (Socket control = new Socket("127.0.0.1", port)) {
			control.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.US_ASCII));
			Writer out = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.US_ASCII);

			assertTrue(machine.canHandle(read(in)));
			assertTrue(machine.handleRequest(FtpCommand.USER, send(out, in, "USER reader")));
			assertTrue(machine.handleRequest(FtpCommand.PASS, send(out, in, "PASS secret")));
			assertTrue(machine.handleRequest(FtpCommand.TYPE, send(out, in, "TYPE I")));

			String listing = transfer(out, in, FtpCommand.LIST, "LIST");
			assertTrue(listing.contains("report.txt"), listing);
			assertEquals("hello over ftp\n", transfer(out, in, FtpCommand.RETR, "RETR report.txt"));

			FtpReply pasv = send(out, in, "PASV");
			assertTrue(machine.handleRequest(FtpCommand.PASV, pasv));
			FtpException missing = assertThrows(FtpException.class,
					() -> machine.handleRequest(FtpCommand.RETR, send(out, in, "RETR nothing.txt")));
			assertEquals(550, missing.getReplyCode());
			assertTrue(missing.getMessage().startsWith("FTP Server stated : [550 "), missing.getMessage());

			assertTrue(machine.handleRequest(FtpCommand.QUIT, send(out, in, "QUIT")));
		}
	}

	@Test
	void wrongPasswordAndUnexpectedCodesAreRefused() throws Exception {
		try (Socket control = new Socket("127.0.0.1", port)) {
			control.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.US_ASCII));
			Writer out = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.US_ASCII);
			read(in);
			send(out, in, "USER reader");
			FtpException refused = assertThrows(FtpException.class,
					() -> machine.handleRequest(FtpCommand.PASS, send(out, in, "PASS wrong")));
			assertEquals(530, refused.getReplyCode());
		}
		// a code that RFC 959 does not list for the command is no valid answer
		FtpException invalid = assertThrows(FtpException.class, () -> machine.handleRequest(FtpCommand.USER, new FtpReply("227 Entering Passive Mode")));
		assertEquals(-1, invalid.getReplyCode());
		assertTrue(invalid.getMessage().contains("is no valid answer code to 'USER'"), invalid.getMessage());
		// a restart marker is accepted but does not start the transfer
		assertFalse(machine.handleRequest(FtpCommand.RETR, new FtpReply("110 MARK 0 = 0")));
	}

	/** PASV, the command, its data read from the passive port, then the closing reply checked. */
	private String transfer(Writer out, BufferedReader in, FtpCommand command, String line) throws Exception {
		FtpReply pasv = send(out, in, "PASV");
		assertTrue(machine.handleRequest(FtpCommand.PASV, pasv));
		String[] address = pasv.parsePasvAddress();
		try (Socket data = new Socket(address[0], Integer.parseInt(address[1]))) {
			data.setSoTimeout(5000);
			assertTrue(machine.handleRequest(command, send(out, in, line)));
			InputStream dataIn = data.getInputStream();
			String content = new String(dataIn.readAllBytes(), StandardCharsets.US_ASCII);
			assertTrue(machine.verifyReply(command, read(in)));
			return content;
		}
	}

	private static FtpReply send(Writer out, BufferedReader in, String command) throws IOException {
		out.write(command + "\r\n");
		out.flush();
		return read(in);
	}

	private static FtpReply read(BufferedReader in) throws IOException {
		String first = in.readLine();
		List<String> lines = new ArrayList<>();
		if (FtpReply.isContinuation(first)) {
			int code = FtpReply.parseCode(first);
			String line;
			do {
				line = in.readLine();
				lines.add(line);
			} while (!FtpReply.isEndOfReply(line, code));
		}
		return lines.isEmpty() ? new FtpReply(first) : new FtpReply(first, lines.toArray(new String[0]));
	}
}
