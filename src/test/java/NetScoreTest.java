import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketPermission;
import java.security.Permission;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

public class NetScoreTest {

	private Process server;
	private static volatile boolean networkDenied;

	@After
	public void stopServer() {
		if (server != null) {
			server.destroy();
		}
	}

	/** Opens the score form's name/number form and presses OK with these entries. */
	private static Form enter(String name, String number) {
		Phone.waitFor(() -> Phone.current() instanceof Form);
		Form score = (Form) Phone.current();
		Phone.answer(score, Phone.command(score, Command.ITEM));
		Phone.waitFor(() -> Phone.current() != score);
		Form entry = (Form) Phone.current();
		((TextField) entry.get(0)).setString(name);
		((TextField) entry.get(1)).setString(number);
		Phone.answer(entry, Phone.command(entry, Command.OK));
		return entry;
	}

	/** Answers one request with a body of known length that it sends in two parts. */
	private static void answerInTwoParts(ServerSocket listener, String body) {
		try (Socket s = listener.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			while (!in.readLine().isEmpty()) {
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body.substring(0, 10)).getBytes());
			out.flush();
			Thread.sleep(500);
			out.write(body.substring(10).getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void waitForAlert(String text) {
		Phone.waitFor(() -> Phone.current() instanceof Alert && ((Alert) Phone.current()).getString().contains(text));
	}

	@Test
	public void scoreFormAlertsFailureUploadAndList() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);

		// a game over with a top-10 score: name, list, then the score form
		Phone.start();
		Phone.newGame();
		((int[]) Phone.get("thisScore"))[0] = 7;
		((int[]) Phone.get("NeedDown"))[0] = 10;
		Phone.keyWhenWaiting(5);
		Phone.waitFor(() -> Phone.current() instanceof TextBox);
		((TextBox) Phone.current()).setString("ann");
		Phone.answer(Phone.current(), Phone.get("CmdOK"));
		Phone.waitState(9);
		Phone.key(Phone.SELECT);
		Phone.waitFor(() -> Phone.current() instanceof Form);
		assertEquals("\u672c\u6b21\u5f97\u5206:7", ((StringItem) ((Form) Phone.current()).get(0)).getText());

		// a short number is refused, and the alert goes back to the form
		Form entry = enter("ann", "138");
		waitForAlert("\u7535\u8bdd\u53f7\u7801");
		Phone.waitFor(() -> Phone.current() == entry);

		// where the phone's OK branch goes on with the name and number it has just taken; no
		// server: 连接失败, and a key returns to a working menu
		PPTang.showKernel(4);
		Phone.waitState(63);
		Phone.key(Phone.SELECT);
		Phone.waitState(20);
		Phone.key(Phone.DOWN);
		assertEquals(1, (int) Phone.get("menusel"));

		// network access refused, as when the user says no: 连接失败 too
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
				if (networkDenied && p instanceof SocketPermission) {
					throw new SecurityException("network denied");
				}
			}
		});
		networkDenied = true;
		PPTang.showKernel(2);
		Phone.waitState(63);
		networkDenied = false;
		Phone.key(Phone.SELECT);
		Phone.waitState(20);

		// a reply that arrives in two parts is read whole
		try (ServerSocket listener = new ServerSocket(port)) {
			new Thread(() -> answerInTwoParts(listener, "%1>ann<7?$*1>ann<7?$")).start();
			PPTang.showKernel(2);
			Phone.waitState(60);
		}
		assertEquals(Arrays.asList("\u4eca\u65e5\u524d\u4e94\u540d:", "1.ann", "\u5386\u53f2\u524d\u4e94\u540d:", "1.ann"),
				PPKernel.InfoLines);
		Phone.key(Phone.SELECT);
		Phone.waitState(20);

		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		PPTang.showKernel(4);
		Phone.waitState(60);
		assertEquals(Arrays.asList("", "7", "", "7", "", "7", "", "1", "", "1"), PPKernel.Score);
		assertEquals("1.ann", PPKernel.InfoLines.elementAt(1));
		Phone.key(Phone.SELECT);
		Phone.waitState(20);

		Phone.call("UpScore", 20L);
		enter("bob", "139");
		PPTang.showKernel(4);
		Phone.waitState(60);
		assertEquals(Arrays.asList("\u4eca\u65e5\u524d\u4e94\u540d:", "1.bob", "2.ann", "\u5386\u53f2\u524d\u4e94\u540d:",
				"1.bob", "2.ann", "\u672c\u6b21\u4e0a\u4f20\u5f97\u5206:", "", "\u5386\u53f2\u6392\u540d:", "",
				"\u4eca\u65e5\u6392\u540d:", ""), PPKernel.InfoLines);
		assertEquals(Arrays.asList("", "20", "7", "", "20", "7", "", "20", "", "1", "", "1"), PPKernel.Score);
		Phone.key(Phone.SELECT);
		Phone.waitState(20);

		// the ranking alone
		PPTang.showKernel(2);
		Phone.waitState(60);
		assertEquals(6, PPKernel.InfoLines.size());
		Phone.key(Phone.SELECT);
		Phone.waitState(20);

		// back from the name/number form goes to the menu
		Phone.call("UpScore", 3L);
		Phone.waitFor(() -> Phone.current() instanceof Form);
		Form score = (Form) Phone.current();
		Phone.answer(score, Phone.command(score, Command.ITEM));
		Phone.waitFor(() -> Phone.current() != score);
		Form back = (Form) Phone.current();
		Phone.answer(back, Phone.command(back, Command.BACK));
		Phone.waitState(20);

		// an empty name is refused (the number too: this host's field holds no 11 digits)
		Phone.call("UpScore", 3L);
		enter("", "1");
		waitForAlert("\u540d\u5b57");
	}
}
