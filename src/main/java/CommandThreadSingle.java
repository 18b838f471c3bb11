/*
 * Serves one device connection that CommandThread has accepted. call() reads the first line the
 * device sends, which is its id, tells the web application at CommandThread.SERVERURL that this
 * device is online, answers the device with CommandThread.COMMAND_REQUEST_RESPONSE, if any, and
 * returns this task with the socket left open, so that commands can be written to the
 * device later. A connection that ends before it sends a line, or that has since been closed, has
 * the id "", which is what removeFinishedTasks() looks for. appendLog writes the time-stamped
 * entries of cmd-response.txt and ErrorLog.txt.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

public class CommandThreadSingle implements Callable<CommandThreadSingle> {

	private Socket socket;
	private int threadNo;
	private String deviceId = "";

	public CommandThreadSingle(Socket socket, int threadNo) {
		this.socket = socket;
		this.threadNo = threadNo;
	}

	/** Reads the device id, reports it and replies; ends there, so Future.get() does not wait on the device. */
	public CommandThreadSingle call() {
		try {
			String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
			if (line != null) {
				deviceId = line.trim();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(CommandThread.SERVERURL
							+ "?Device_Id=" + URLEncoder.encode(deviceId, "UTF-8")).openConnection();
					InputStream answer = connection.getInputStream();
					byte[] buffer = new byte[1024];
					while (answer.read(buffer) != -1) {
					}
					answer.close();
				} catch (Exception e) {
					// The device stays listed and still receives commands.
					appendLog("Error reporting Device_Id " + deviceId + " to " + CommandThread.SERVERURL + ":" + e,
							"ErrorLog.txt");
				}
				// An empty reply writes no bytes, so the device is sent nothing.
				socket.getOutputStream().write(CommandThread.COMMAND_REQUEST_RESPONSE.getBytes());
			}
		} catch (Exception e) {
			appendLog("Error CTS " + threadNo + ":" + e.getMessage(), "ErrorLog.txt");
		}
		return this;
	}

	public String getDeviceId() {
		if (socket.isClosed())
			return "";
		return deviceId;
	}

	public OutputStream getOutputConnection() throws IOException {
		return socket.getOutputStream();
	}

	/** Writes the command to the device; the connection stays open. */
	public void setDeviceCommand(String command) throws IOException {
		socket.getOutputStream().write(command.getBytes());
	}

	/** Appends "dd-MM-yyyy HH:mm:ss text" to fileName in the working directory. */
	public static synchronized void appendLog(String text, String fileName) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			FileWriter writer = new FileWriter(System.getProperty("user.dir") + File.separator + fileName, true);
			writer.write(dateFormat.format(Calendar.getInstance().getTime()) + " " + text
					+ System.getProperty("line.separator"));
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
