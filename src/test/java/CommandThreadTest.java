import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CommandThread calls that the poller does not make, on a thread of their own with no poller
 * beside it. No reply is set and the web application's URL has nothing behind it.
 */
public class CommandThreadTest {

	@TempDir
	static Path dir;
	static CommandThread thread = new CommandThread();

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.dir", dir.toString());
		CommandThread.SERVERURL = "http://localhost:" + TrackVehicleOnlineTest.freePort() + "/telnet/java.php";
		CommandThread.COMMAND_PORT = TrackVehicleOnlineTest.freePort();
		thread.start();
	}

	/** Connects a device and waits until its failed report to the web application is logged. */
	private static Socket device(String id) throws Exception {
		Socket socket = TrackVehicleOnlineTest.device(CommandThread.COMMAND_PORT, id);
		TrackVehicleOnlineTest.waitFor("ErrorLog.txt", "Error reporting Device_Id " + id + " ");
		return socket;
	}

	@Test
	void sendDataCommandReachesDeviceThatTheServerDidNotHear() throws Exception {
		Socket device = device("5");
		thread.sendDataCommand("5", "HELLO");
		assertEquals("HELLO", TrackVehicleOnlineTest.read(device, 5));
		device.close();
	}

	@Test
	void readCommandLogFileSendsDataLines() throws Exception {
		Socket device = device("6");
		Files.write(dir.resolve("Command_Log_" + CommandThread.COMMAND_PORT + ".txt"), "Device_Id:6 Data:PING\n".getBytes());
		thread.readCommandLogFile();
		assertEquals("PING", TrackVehicleOnlineTest.read(device, 4));
		device.close();
	}

	/** The thread's private list of tasks, which nothing public shows. */
	@SuppressWarnings("unchecked")
	private static List<Future<CommandThreadSingle>> tasks() throws Exception {
		Field field = CommandThread.class.getDeclaredField("tasks");
		field.setAccessible(true);
		return (List<Future<CommandThreadSingle>>) field.get(thread);
	}

	@Test
	void sendCommandToDeviceDropsDeliveredCommandWhenALaterTaskFails() throws Exception {
		Socket device = device("9");
		List<Future<CommandThreadSingle>> tasks = tasks();
		Future<CommandThreadSingle> failed = CompletableFuture.failedFuture(new IllegalStateException("lost"));
		tasks.add(failed);
		Path log = dir.resolve("Command_Log_" + CommandThread.COMMAND_PORT + ".txt");
		Files.write(log, "Device_Id:9 Command:GO\n".getBytes());
		thread.sendCommandToDevice();
		tasks.remove(failed);
		// The delivery closed the connection; dropping it keeps the other tests' counts.
		thread.removeFinishedTasks();
		assertEquals("GO", TrackVehicleOnlineTest.read(device, 2));
		assertEquals(0, Files.size(log));
	}

	@Test
	void removeFinishedTasksDropsConnectionWithoutId() throws Exception {
		new Socket("localhost", CommandThread.COMMAND_PORT).close();
		// Accepted after the connection without an id, so that one is listed by now.
		Socket device = device("12");
		List<Future<CommandThreadSingle>> tasks = tasks();
		int before = tasks.size();
		thread.removeFinishedTasks();
		assertEquals(before - 1, tasks.size());
		device.close();
	}
}
