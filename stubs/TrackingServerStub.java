/*
 * Stand-in for the tracking web application's telnet/java.php, which cannot be had here. Start it
 * with "java stubs/TrackingServerStub.java <port>": it serves /telnet/java.php on localhost,
 * appends each Device_Id that it is told of, with the time, to online-devices.txt in its working
 * directory, and answers OK.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TrackingServerStub {

	public static void main(String args[]) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/telnet/java.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				if (query != null && query.contains("Device_Id=")) {
					String deviceId = URLDecoder.decode(query.substring(query.indexOf("Device_Id=") + 10), "UTF-8");
					FileWriter writer = new FileWriter(System.getProperty("user.dir") + File.separator
							+ "online-devices.txt", true);
					writer.write(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime())
							+ " Device_Id:" + deviceId + System.getProperty("line.separator"));
					writer.close();
				}
				byte[] answer = "OK".getBytes();
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream body = exchange.getResponseBody();
				body.write(answer);
				body.close();
			}
		});
		server.start();
		System.out.println("Serving /telnet/java.php on port " + args[0]);
	}
}
