import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the game's score server, which is not here. It listens on a port of this machine,
 * keeps each score posted to /scores (name, size and score, form-encoded) in memory, and lists
 * them on a GET, by grid size and best first.
 *
 * Run: java stubs/ScoreServer.java [port]   (8642 by default, as the MIDlet's Score-URL)
 */
public class ScoreServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		Map<String, List<String[]>> scores = new TreeMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/scores", exchange -> {
			StringBuilder list = new StringBuilder();
			synchronized (scores) {
				if ("POST".equals(exchange.getRequestMethod())) {
					Map<String, String> form = new HashMap<>();
					for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
						String[] field = pair.split("=", 2);
						form.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
					}
					List<String[]> size = scores.computeIfAbsent(form.get("size"), key -> new ArrayList<>());
					size.add(new String[] { form.get("name"), form.get("score") });
					size.sort((a, b) -> Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1])));
					System.out.println("score: " + form);
				}
				scores.forEach((size, entries) -> {
					list.append(size).append('\n');
					for (String[] entry : entries)
						list.append("  ").append(entry[0]).append(' ').append(entry[1]).append('\n');
				});
			}
			byte[] body = list.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Score server on http://localhost:" + port + "/scores");
	}
}
