// Stand-in for the maker's servers, which can't be had here: one small HTTP server on this machine.
//   GET /version          the update server: the version code in <folder>/version
//   GET /SleepNow.apk     the update server: the update package <folder>/SleepNow.apk
//   GET /sounds/snd_N.ogg the sound server: files from <folder>/sounds
//   GET /key?email=...    the key server: always refuses
// Run: java stubs/server/StandInServer.java <port> <folder>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StandInServer {

	private HttpServer mServer;

	/**
	 * Serves folder on port (0 takes a free one) of localhost.
	 */
	public StandInServer(int port, final File folder) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/key", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, 200, "refused".getBytes("UTF-8"));
			}
		});
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, exchange.getRequestURI().getPath());
				if (file.isFile()) {
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "not found".getBytes("UTF-8"));
				}
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("serving " + args[1] + " on http://localhost:" + server.getPort() + "/");
	}
}
