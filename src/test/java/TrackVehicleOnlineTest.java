/*
 * Runs the program once through main, pointed at an in-process HTTP server that records each query
 * string, at a free command port and with the reply "OK". Tests connect devices over real sockets
 * that send an id line, write command lines to cmd.txt in the temporary working directory, and
 * check the results in cmd-response.txt, the command log and ErrorLog.txt. Because the program
 * handles all of this on its own threads, file checks poll through waitFor. The argument test
 * starts separate JVMs in a "child" subdirectory, so their logs stay apart from the main run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program once through main, with devices on real sockets and the web application in-process. */
public class TrackVehicleOnlineTest {

	@TempDir
	static Path dir;
	static List<String> reported = new CopyOnWriteArrayList<String>();

	@BeforeAll
	static void start() throws Exception {
		// Set before main so that appendLog and read(String) both resolve files inside the
		// temporary directory.
		System.setProperty("user.dir", dir.toString());
		// Port 0 lets the system choose; the chosen port is read back through getAddress for the
		// URL given to main.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/telnet/java.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The query is kept encoded, so a space in an id shows as "+", as
				// reportsDeviceToServerAndReplies expects.
				reported.add(exchange.getRequestURI().getRawQuery());
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		TrackVehicleOnline.main(new String[] {
				"http://localhost:" + server.getAddress().getPort() + "/telnet/java.php", "" + freePort(), "OK" });
	}

	@BeforeEach
	void clearResponses() {
		new File(dir.toFile(), "cmd-response.txt").delete();
	}

	@Test
	void startOpensPortAndRejectsBadArguments() throws Exception {
		int port = freePort();
		// With only two arguments the child should announce the port on its first output line.
		Process process = child("http://localhost/telnet/java.php", "" + port);
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
		assertEquals("Opening Port " + port, output.readLine());
		process.destroy();

		process = child("http://localhost/telnet/java.php", "80a");
		assertTrue(process.waitFor(20, TimeUnit.SECONDS));
		assertEquals("Invalid Port 80a please try again", new String(process.getInputStream().readAllBytes()).trim());
		// The child's working directory is dir/child, so its log is read from there; note there is
		// no space before 80a.
		assertTrue(read("child/ErrorLog.txt").contains("Invalid Port80a"));

		process = child("http://localhost/telnet/java.php");
		assertTrue(process.waitFor(20, TimeUnit.SECONDS));
		assertEquals("Invalid arguments please try again", new String(process.getInputStream().readAllBytes()).trim());
	}

	@Test
	void viewReportsConnectedDevices() throws Exception {
		Socket device = device(CommandThread.COMMAND_PORT, "42");
		assertEquals("OK", read(device, 2));
		command("view", "view 42", "view 43");
		String response = waitFor("cmd-response.txt", "Device ID not found  - 43");
		assertTrue(response.contains("Id: 42\n"));
		assertTrue(response.contains("List of devices connected: "));
		assertTrue(response.contains("Device ID Exists  - 42"));
		device.close();
	}

	@Test
	void sendDeliversToConnectedDeviceAndQueuesForOthers() throws Exception {
		Socket connected = device(CommandThread.COMMAND_PORT, "7");
		assertEquals("OK", read(connected, 2));
		// "send  7   RESET  now" is delivered as "RESET now", 9 bytes, with the words joined by
		// single spaces; "send 9" has no text and is rejected.
		command("send  7   RESET  now", "send 8 A", "send 8 B", "send 9", "hello", "view 7");
		assertEquals("RESET now", read(connected, 9));
		// -1 shows that the program closed the device's connection after delivering.
		assertEquals(-1, connected.getInputStream().read());

		// Closed after delivery, so no longer listed.
		String response = waitFor("cmd-response.txt", "Device ID not found  - 7");
		assertTrue(response.contains("Invalid Command  - hello"));
		assertTrue(response.contains("Invalid Command  - send 9"));
		// Waits, since each pass empties the log before writing it again.
		String log = waitFor("Command_Log_" + CommandThread.COMMAND_PORT + ".txt", "Device_Id:8 Command:B");
		// A second queued command for device 8 replaces the first, so only B is logged.
		assertFalse(log.contains("Command:A"));

		Socket later = device(CommandThread.COMMAND_PORT, "8");
		// The connect reply "OK" is followed at once by the queued "B", giving 3 bytes.
		assertEquals("OKB", read(later, 3));
		assertEquals(-1, later.getInputStream().read());
	}

	@Test
	void reportsDeviceToServerAndReplies() throws Exception {
		Socket device = device(CommandThread.COMMAND_PORT, "truck 9");
		assertEquals("OK", read(device, 2));
		assertTrue(reported.contains("Device_Id=truck+9"));
		device.close();
	}

	@Test
	void ipsetReopensOnTheNewPort() throws Exception {
		int port = freePort();
		// "x" is not a port, so the first ipset is expected to fail and the second to move the
		// listener.
		command("ipset 127.0.0.1 x", "ipset 127.0.0.1 " + port);
		waitFor("cmd-response.txt", "Error changing port:");
		Socket device = device(port, "61");
		assertEquals("OK", read(device, 2));
		command("view");
		assertTrue(waitFor("cmd-response.txt", "List of devices connected: 1").contains("Id: 61\n"));
		device.close();
	}

	static int freePort() throws IOException {
		// The socket is closed before returning, so the caller can bind the port afresh.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Connects a device, retrying while the port is not open yet, and sends its id line. */
	static Socket device(int port, String id) throws Exception {
		// Up to 101 attempts 100 ms apart, about 10 seconds, while the listener may not be open
		// yet.
		for (int i = 0;; i++) {
			try {
				Socket socket = new Socket("localhost", port);
				// A 20-second timeout makes a missing reply fail the test instead of blocking it.
				socket.setSoTimeout(20000);
				socket.getOutputStream().write((id + "\n").getBytes());
				return socket;
			} catch (ConnectException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	static String read(Socket socket, int length) throws IOException {
		byte[] bytes = new byte[length];
		// readFully waits for exactly length bytes and throws EOFException if the stream ends
		// first.
		new DataInputStream(socket.getInputStream()).readFully(bytes);
		return new String(bytes);
	}

	static String read(String fileName) throws IOException {
		File file = new File(System.getProperty("user.dir"), fileName);
		// A file that does not exist yet reads as "", so waitFor keeps polling.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	static String waitFor(String fileName, String text) throws Exception {
		// 200 polls, 100 ms apart, give about 20 seconds.
		for (int i = 0; i < 200; i++) {
			String content = read(fileName);
			if (content.contains(text))
				return content;
			Thread.sleep(100);
		}
		fail(text + " not in " + fileName + ": " + read(fileName));
		return null;
	}

	private static void command(String... lines) throws IOException {
		// Appends, so lines that the program has not read yet are kept; each line ends with a
		// newline.
		Files.write(dir.resolve("cmd.txt"), (String.join("\n", lines) + "\n").getBytes(),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static Process child(String... args) throws IOException {
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "TrackVehicleOnline"));
		command.addAll(List.of(args));
		File childDir = dir.resolve("child").toFile();
		childDir.mkdir();
		// Standard error is merged into the output that the test reads.
		return new ProcessBuilder(command).directory(childDir).redirectErrorStream(true).start();
	}
}
