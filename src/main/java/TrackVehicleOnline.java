/*
 * Runs a file-driven command console around a CommandThread. main stores the server URL, port and
 * optional third argument in CommandThread's static fields, starts one CommandThread, then starts
 * a poller. Once a second the poller takes the first line out of cmd.txt, acts on it, and asks the
 * command thread to send and prune its tasks. A view line goes straight to the command thread,
 * while a send line is recorded in Command_Log_<port>.txt, one line per device. The static
 * isReadingFile flag stops the poller from starting a read until the previous one clears it.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrackVehicleOnline {
	/**
	 * The single command thread shared by the poller and readCommandFile; it stays null until main
	 * creates it.
	 */
	private static CommandThread commandThread;
	public static boolean isReadingFile = false;

	/** The main method, starts the command thread and the command file reader. */
	public static void main(String args[]) {

		if (args.length < 2) {
			System.out.println("Invalid arguments please try again");
			CommandThreadSingle.appendLog(
					"Invalid arguments please try again", "ErrorLog.txt");
			System.exit(0);
		} else {
			CommandThread.SERVERURL = args[0];
			try {
				CommandThread.COMMAND_PORT = Integer.parseInt(args[1]);
				if (args.length == 3)
					CommandThread.COMMAND_REQUEST_RESPONSE = args[2];

				// If this thread has not been (successfully) started.
				try {
					// commandThread starts null, so on first run this call throws and the catch
					// block creates and starts the thread.
					commandThread.isAlive();
				} catch (Exception e) {
					commandThread = new CommandThread();
					commandThread.start();
				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						while (true) {
							try {

								// Each pass handles at most one command line before asking the
								// thread to send.
								if (!TrackVehicleOnline.isReadingFile) {
									TrackVehicleOnline.isReadingFile = true;
									readCommandFile();
									commandThread.sendCommandToDevice();
								}
								Thread.sleep(1000);
								// Finished tasks are pruned every second whether or not a command
								// was read.
								commandThread.removeFinishedTasks();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			} catch (Exception exception) {
				// A port such as "80a" fails parseInt above, so neither thread is started.
				System.out.println("Invalid Port " + args[1]
						+ " please try again");
				CommandThreadSingle.appendLog("Invalid Port" + args[1],
						"ErrorLog.txt");
				return;

			}
		}
	}

	/** Read the next command from the command file and handle it. */
	public static void readCommandFile() {
		// Take the first line as the command and write the remaining
		// lines back to the file.
		String  strLine = null;
		RandomAccessFile raf = null;
		FileChannel channel= null;
		
		try {
		File file = new File(System.getProperty("user.dir")+ File.separator +"cmd.txt");
		 // Mode rwd creates cmd.txt when it is absent, so an empty file just yields a null first
		 // line.
		 raf = new RandomAccessFile(file, "rwd");
		 channel = raf.getChannel();
		
		strLine = raf.readLine();
		long leftOverStart=raf.getFilePointer();
		raf.seek(leftOverStart);

		// Everything after the first line is kept; for "view 7" followed by "send 7 x", leftOver
		// holds the send line.
		int leftOverLength = (int) (raf.length() - leftOverStart);
		byte[] leftOver = new byte[leftOverLength];
		raf.readFully(leftOver, 0, leftOverLength);

		// Truncating moves the shared file position back to 0, so the write puts the remaining
		// lines at the start and the consumed line is gone.
		channel.truncate(0);
		raf.write(leftOver, 0, leftOverLength);
		channel.close();
		raf.close();

		if (strLine != null){
			// If user enters view then call viewDeviceCommand.
			// Otherwise handle the send or ipset command.
			if (strLine.toLowerCase().startsWith("view")) {

				// Everything after "view " is the device id.
				if (strLine.indexOf(" ") != -1) {
					// substring(5) skips "view ", so "view 12" gives device id "12".
					String deviceId = strLine.substring(5);
					commandThread.viewDeviceCommand(deviceId);
				} else {
					commandThread.viewDeviceCommand();
				}
			} else if (strLine.toLowerCase().startsWith("send")
					&& strLine.indexOf(" ") != -1) {
				// To split string by one or more spaces
				SplitString split = new SplitString();

				String command = "";
				// extract out deviceId and command.
				String words[] = split.Split(strLine, ' ');
				if (words.length < 3) {
					System.out.println("Invalid Command");
					CommandThreadSingle.appendLog("Invalid Command  - "
							+ strLine, "cmd-response.txt");
				} else {
					String deviceId = words[1];
					command = words[2];
					for (int i = 3; i < words.length; i++) {
						command += " " + words[i];
					}
					readAndRefreshDeviceId(deviceId, command);
				}

			} else if (strLine.toLowerCase()
					.startsWith("ipset")) {
				// To split string by one or more spaces
				SplitString split = new SplitString();
				// extract out the port.
				String words[] = split.Split(strLine, ' ');
				
				if (words.length < 3) {					
					System.out.println("Invalid Command");
					CommandThreadSingle.appendLog("Invalid Command  - "
							+ strLine, "cmd-response.txt");
				}
				else {
					try {
						// A good port closes the server socket, so that CommandThread.run() reopens
						// on it; a non-numeric third token is reported and changes nothing.
						CommandThread.COMMAND_PORT = Integer.parseInt(words[2]);
						CommandThread.serverSocket.close();
					} catch (Exception e) {
						System.out.println("Error changing port:"+ e.getMessage());
						CommandThreadSingle.appendLog("Error changing port:"+ e.getMessage(), "cmd-response.txt");
					}

				}

			} else {
				System.out.println("Invalid Command");
				CommandThreadSingle.appendLog("Invalid Command  - "
						+ strLine, "cmd-response.txt");
			}
		}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared even when reading fails, so the poller can take the next line.
			isReadingFile = false;
		}
	}

	/**
	 * Read Command_Log_portnumber.txt file
	 * 
	 * @return the lines of the file
	 */
	public static List<String> getLines() {
		RandomAccessFile raf = null;
		FileChannel channel=null;
		List<String> lines = new ArrayList<String>();
		try {
			File file = new File(System.getProperty("user.dir")
					+ File.separator + "Command_Log_" + CommandThread.COMMAND_PORT
					+ ".txt");
			 // rwd creates an empty log when absent, so a first run returns an empty list; on a
			 // read error the lines gathered so far are returned.
			 raf = new RandomAccessFile(file, "rwd");
			 channel = raf.getChannel();	
			String str;
			while ((str = raf.readLine()) != null)
				lines.add(str);

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return lines;
	}

	// If device id is already there update the command else
	// add new device id with command.
	private static void readAndRefreshDeviceId(String deviceId, String command) {

		try {

			List<String> lines = getLines();
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			String time = dateFormat.format(cal.getTime());
			if (lines.size() == 0) {
				lines.add(time+" Device_Id:" + deviceId + " Command:" + command
						+ System.getProperty("line.separator"));

			} else {
				boolean match = false;
				for (int i = 0; i < lines.size(); i++)
					if (lines.get(i).contains("Device_Id:" + deviceId + " Command:")) {
						match = true;
					}
				if (!match) {
					lines.add(time+" Device_Id:" + deviceId + " Command:"
							+ command + System.getProperty("line.separator"));
				}
			}
			
			File file = new File(System.getProperty("user.dir")
					+ File.separator + "Command_Log_" + CommandThread.COMMAND_PORT
					+ ".txt");
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");

			FileChannel	channel = raf.getChannel();
			
			// The log is rebuilt entirely from lines, so it is emptied first.
			channel.truncate(0);
			
			while (lines.size() != 0) {
				String str = lines.get(0);
				// Lines lacking either marker are not written back and so drop out of the log.
				if (str.contains("Device_Id:")
						&& str.contains("Command:")) {
					String deviceIdAndCommand = str.substring(str
							.indexOf("Device_Id:"));
					// The offsets 9 and 10 are the lengths of " Command:" and "Device_Id:", giving
					// the old command and the device id.
					String loggedCommand = deviceIdAndCommand.substring(deviceIdAndCommand.indexOf(" Command:")+9);
					String deviceIdPart = deviceIdAndCommand.substring(0,deviceIdAndCommand.indexOf(" Command:"));
					String loggedDeviceId = deviceIdPart.substring(deviceIdPart.indexOf("Device_Id:")+10);
					
					// Every kept entry is restamped with the current time; only the matching
					// device gets the new command.
					if (loggedDeviceId.equals(deviceId))
						lines.set(
								0,
								time + " Device_Id:" + loggedDeviceId + " Command:"
										+ command
										+ System.getProperty("line.separator"));
				else
						lines.set(
								0,
								time + " Device_Id:" + loggedDeviceId + " Command:"
										+ loggedCommand
										+ System.getProperty("line.separator"));

						// getBytes uses the platform default charset.
						raf.write(lines.get(0).getBytes());
				}
				lines.remove(0);
			}
			channel.close();
			raf.close();
			isReadingFile = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
