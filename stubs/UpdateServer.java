// A stand-in for the update server, for trying the updater here: the real server can't be had.
// Run with the JDK alone: java stubs/UpdateServer.java <folder> <port>
// GET /update.php?<code> answers <folder>/<code>.zip (404 when there is none);
// GET / answers a plain page that lists the version codes the folder holds.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[1])), 0);
		server.createContext("/update.php", exchange -> {
			String code = exchange.getRequestURI().getRawQuery();
			Path zip = code == null ? null : folder.resolve(code + ".zip").normalize();
			if (zip == null || !folder.equals(zip.getParent()) || !Files.isRegularFile(zip)) {
				answer(exchange, 404, "text/plain", "No update for this code".getBytes(StandardCharsets.UTF_8));
			} else {
				answer(exchange, 200, "application/zip", Files.readAllBytes(zip));
			}
		});
		server.createContext("/", exchange -> {
			if (!exchange.getRequestURI().getPath().equals("/")) {
				answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String codes;
			try (Stream<Path> files = Files.list(folder)) {
				codes = files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".zip"))
						.map(n -> n.substring(0, n.length() - 4)).sorted().collect(Collectors.joining("\n"));
			}
			answer(exchange, 200, "text/plain; charset=utf-8", ("Version codes:\n" + codes + "\n").getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		System.out.println("Update server stand-in on port " + args[1] + ", serving " + folder);
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
