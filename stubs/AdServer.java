/* Stand-in for the ad server that AdLibrary asks, an ad service that can't be had here.
 * Not compiled into the app; run on its own: java stubs/AdServer.java PORT LINK TEXT_FILE IMAGE_FILE
 * It listens on the loopback address only and answers every request with the ad given. */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AdServer {

	public static void main(String[] args) throws Exception {
		byte[] text = Files.readAllBytes(Paths.get(args[2]));
		byte[] image = Files.readAllBytes(Paths.get(args[3]));
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Ad server stand-in on " + server.getLocalSocketAddress());
			while (true) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					System.out.println("Request: " + in.readLine() + " " + in.readLine() + " " + in.readLine());
					OutputStream out = s.getOutputStream();
					out.write((args[1] + "\n" + text.length + "\n").getBytes());
					out.write(text);
					out.write((image.length + "\n").getBytes());
					out.write(image);
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
