/*
 * Accepts TCP connections on a command port, hands each socket to a CommandThreadSingle on a
 * thread pool, and keeps the returned Futures in one list. The other methods search that list by
 * each task's device id in order to set a pending command, report connected devices, write
 * commands or logged data to a device's output stream, or drop tasks whose id is empty. Every
 * lookup goes through Future.get(), which waits until that task has finished before yielding it.
 * Results and failures are written to text files through CommandThreadSingle.appendLog. The list
 * stays null until run() first opens the port.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CommandThread extends Thread{

	public static String SERVERURL = "http://localhost/telnet/java.php";
	public static ServerSocket serverSocket;
	public static int COMMAND_PORT = 6060;
	public static String COMMAND_REQUEST_RESPONSE = "";
	/**
	 * A cached pool starts a new thread whenever no idle one is free, so each connection runs in
	 * parallel with the others.
	 */
	protected ExecutorService threadPool = Executors.newCachedThreadPool();
	public static int countConnections = 0;
	/**
	 * This list is replaced each time the port is reopened, so tasks accepted before a reopen can
	 * no longer be found. Because it is a CopyOnWriteArrayList, other threads iterate over a
	 * snapshot while run() adds to it.
	 */
	private List<Future<CommandThreadSingle>> tasks;
	/**
	 * Incremented once per accepted socket and passed to its task, so the first connection gets 1.
	 */
	private static int threadNo = 0;

	public void run(){
		try {
			while(true){
				try {
					// The second argument is the backlog, so up to 2000 pending connections can
					// wait to be accepted.
					serverSocket = new ServerSocket(COMMAND_PORT,2000);
					tasks = new CopyOnWriteArrayList<Future<CommandThreadSingle>>();
					System.out.println("Opening Port " + COMMAND_PORT);
					while (true) {

						final Socket remoteSocket = serverSocket.accept();
						countConnections = countConnections + 1;
						threadNo++;
						final Future<CommandThreadSingle> task = threadPool.submit(new CommandThreadSingle(remoteSocket,threadNo));
						tasks.add(task);
					}

				}catch (RuntimeException e) {
					CommandThreadSingle.appendLog("Error CT:" + e.getMessage(), "ErrorLog.txt");
				}catch (Exception e) {
					CommandThreadSingle.appendLog("Error CT:" + e.getMessage(), "ErrorLog.txt");
				}catch (Error e) {
					CommandThreadSingle.appendLog("Error e CT:" + e.getMessage(), "ErrorLog.txt");
				}finally {
					try {
						serverSocket.close();
						CommandThreadSingle.appendLog("CT " + COMMAND_PORT + " Closed", "ErrorLog.txt");
					} catch (Exception fe) {
						System.out.println("Could not close socket Server:" + fe.getMessage());
						System.exit(0);
						return;
					}
				}
			}
		} catch (Exception e) {
			CommandThreadSingle.appendLog("CT Final loop Ex:" + e.getMessage(), "ErrorLog.txt");
		} catch (Error e) {
			CommandThreadSingle.appendLog("CT Final loop Er:" + e.getMessage(), "ErrorLog.txt");
		}
	}

	public void sendDataCommand(String deviceId, String data)
	{
		boolean deviceIdFound = false;
		for (Future<CommandThreadSingle> task : tasks) {
			try {
				// Only the first task with a matching id receives the command, because the loop
				// breaks there. An exception from one task is logged and the search goes on.
				if(task.get().getDeviceId() != null && task.get().getDeviceId().equals(deviceId))
				{
					task.get().setDeviceCommand(data);
					deviceIdFound = true;
					break;
				}
			}catch (Exception e) {
				CommandThreadSingle.appendLog("ERROR sendDataCommand() " + e, "cmd-response.txt");
			}
		}
		if(deviceIdFound == false)
		{
			System.out.println("Device ID not found");
			CommandThreadSingle.appendLog("Device ID not found " + deviceId + " - " + data, "cmd-response.txt");
		}
	}

	public void viewDeviceCommand(String deviceId)
	{
		boolean deviceIdFound = false;
		if(tasks != null)
		{
			for (Future<CommandThreadSingle> task : tasks) {
				try {
					// A task whose id is null throws here. The exception is caught and logged, and the
					// search moves on to the next task.
					if(task.get().getDeviceId().equals(deviceId))
					{
						deviceIdFound = true;
						break;
					}
				}catch (Exception e) {
					CommandThreadSingle.appendLog("ERROR viewDeviceCommand()" + e, "cmd-response.txt");
				}
			}
		}
		if(deviceIdFound == false)
		{
			System.out.println("Device ID not found");
			CommandThreadSingle.appendLog("Device ID not found  - " + deviceId, "cmd-response.txt");
		}else{
			System.out.println("Device ID Exists");
			CommandThreadSingle.appendLog("Device ID Exists  - " + deviceId, "cmd-response.txt");
		}
	}

	public void viewDeviceCommand()
	{
		System.out.println("List of devices connected:");
		int count = 0;
		String log = "";
		if(tasks != null)
		{
			for (Future<CommandThreadSingle> task : tasks) {
				try {
					String deviceIdTemp = "";
					if((deviceIdTemp = task.get().getDeviceId()) != null)
					{
						if(deviceIdTemp.length() > 0)
						{
							System.out.println("ID:" + deviceIdTemp);
							log += "Id: " + deviceIdTemp + "\n";
							count++;
						}
					}
					// The log is flushed whenever count is a multiple of 100. For example, 250 ids
					// are written in chunks of 100, 100, and then the last 50 after the loop.
					if(count % 100 == 0)
					{
						CommandThreadSingle.appendLog(log, "cmd-response.txt");
						log = "";
					}
				}catch (Exception e) {
					CommandThreadSingle.appendLog("Error viewDeviceCommand()  - " + e, "cmd-response.txt");
				}
			}
			if(!log.equals(""))
			{
				CommandThreadSingle.appendLog(log, "cmd-response.txt");
			}
			CommandThreadSingle.appendLog("List of devices connected: " + count, "cmd-response.txt");
		}
	}

	public void sendCommandToDevice()
	{
		try {
			List<String> lines = TrackVehicleOnline.getLines();
			String inputLine = "";
			boolean commandDataFound;
			// Mode "rwd" writes content updates to the device synchronously. The truncate step
			// empties the file, so it ends up holding only the lines left undelivered in this
			// pass.
			RandomAccessFile mainFile = new RandomAccessFile(new File(System.getProperty("user.dir") + File.separator + "Command_Log_" + COMMAND_PORT + ".txt"), "rwd");
			FileChannel outChannel;
			outChannel = mainFile.getChannel();
			outChannel.truncate(0); 
			// Lines are consumed from the front of the list returned by getLines() until it is
			// empty. Lines without both markers are dropped without any record.
			while(lines.size() != 0)
			{
				inputLine = lines.get(0);
				if(inputLine.contains("Device_Id:") && inputLine.contains("Command:"))
				{
					String command = "";
					String deviceId = "";
					// For "Device_Id:42 Command:RESET", the command is the text after " Command:"
					// (9 chars), which is "RESET". The id is the text between "Device_Id:" (10
					// chars) and that marker, which is "42".
					String tempLog = inputLine.substring(inputLine.indexOf("Device_Id:"));
					command = tempLog.substring(tempLog.indexOf(" Command:") + 9);
					tempLog = tempLog.substring(0, tempLog.indexOf(" Command:"));
					deviceId = tempLog.substring(tempLog.indexOf("Device_Id:") + 10);
					if(tasks != null)
					{
						commandDataFound = false;
						for (Future<CommandThreadSingle> task : tasks) {
							OutputStream outputConnection=null;
							try {
								String deviceIdTemp = "";
								// There is no break, so every task with this id receives the
								// command. The connection is closed again in the finally block.
								if((deviceIdTemp = task.get().getDeviceId()) != null && deviceIdTemp.equals(deviceId))
								{
									outputConnection = task.get().getOutputConnection();
									outputConnection.write(command.getBytes());
									commandDataFound = true;
								}
							}catch (Exception e) {
								CommandThreadSingle.appendLog("Error readAndSendData-IP:" + deviceId + " Data:" + command + " Error:" + e, "ErrorLog.txt");
								// A task that throws leaves the flag as it was, so a command already
								// delivered to another task is not kept in the file.
							}catch (Error e) {
								CommandThreadSingle.appendLog("Error readAndSendData-IP:" + deviceId + " Data:" + command + " Error:" + e, "ErrorLog.txt");
							}finally {
								if(outputConnection != null){
									try {
										outputConnection.close();
									}catch (Exception e) {
									}
								}	
							}
						}
						// Commands that could not be delivered are kept in the log file
						if(commandDataFound == false)
						{
							mainFile.write((lines.get(0) + System.getProperty("line.separator")).getBytes());
						}
					}else{
						mainFile.write((lines.get(0) + System.getProperty("line.separator")).getBytes());
					}
					lines.remove(0);
				}else{
					lines.remove(0);
				}
			}
			outChannel.close();
			mainFile.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeFinishedTasks()
	{
		if(tasks != null)
		{
			// The CopyOnWriteArrayList iterator walks a snapshot, so removing entries during the
			// loop does not disturb it. Tasks with a null id are kept.
			for (Future<CommandThreadSingle> task : tasks) {
				try {
					String deviceIdTemp = "";
					if((deviceIdTemp = task.get().getDeviceId()) != null)
					{
						if(deviceIdTemp.equals(""))
						{
							tasks.remove(task);
						}
					}
				}catch (Exception e) {
					CommandThreadSingle.appendLog("Error removeFinishedTasks()  - " + e, "ErrorLog.txt");
				}
			}
		}
	}

	public void readCommandLogFile() {
		try {
			String inputLine = "";
			BufferedReader br = new BufferedReader(new FileReader(new File(System.getProperty("user.dir") + File.separator + "Command_Log_" + COMMAND_PORT + ".txt")));
			while ((inputLine = br.readLine()) != null) {
				if(inputLine.contains("Device_Id:") && inputLine.contains("Data:"))
				{
					String data = "";
					String deviceId = "";
					String tempLog = inputLine.substring(inputLine.indexOf("Device_Id:"));
					// Parsing works as in sendCommandToDevice, but the marker is " Data:" (6
					// chars). For "Device_Id:7 Data:PING", the device id is "7" and the data is
					// "PING".
					data = tempLog.substring(tempLog.indexOf(" Data:") + 6);
					tempLog = tempLog.substring(0,tempLog.indexOf(" Data:"));
					deviceId = tempLog.substring(tempLog.indexOf("Device_Id:") + 10);
					for (Future<CommandThreadSingle> task : tasks) {
						OutputStream outputConnection=null;
						try {
							String deviceIdTemp = "";
							if((deviceIdTemp = task.get().getDeviceId()) != null && deviceIdTemp.equals(deviceId))
							{
								outputConnection = task.get().getOutputConnection();
								// The data goes to every matching task, and the stream is left
								// open afterwards.
								outputConnection.write(data.getBytes());
							}
						}catch (Exception e) {
							CommandThreadSingle.appendLog("Error readAndSendData-IP:" + deviceId + " Data:" + data + " Error:" + e, "ErrorLog.txt");
						}catch (Error e) {
							CommandThreadSingle.appendLog("Error readAndSendData-IP:" + deviceId + " Data:" + data + " Error:" + e, "ErrorLog.txt");
						}
					}
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The flag is cleared whether or not reading succeeded.
			TrackVehicleOnline.isReadingFile = false;
		}
	}
}
