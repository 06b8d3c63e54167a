// Small working replacement for the pages service (Graph API), answering on localhost from a data
// file that is read anew at every request. One page a line, tab-separated: id, name, category,
// likes (a whole number, or empty when the page has no count) and link; lines starting with #
// are skipped.
//   GET /search?q=<text>&type=page   {"data":[...]}: every page whose name contains the text
//   GET /<id or name>                that page's object; 404 when there is none
// Run: java -cp target/classes graph.GraphStub <port> [data file, stubs/graph/pages.tsv]
package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GraphStub {

	public static void main(String[] args) throws IOException {
		Path pages = Paths.get(args.length > 1 ? args[1] : "stubs/graph/pages.tsv");
		HttpServer server = start(Integer.parseInt(args[0]), pages);
		System.out.println("Graph stand-in on http://localhost:" + server.getAddress().getPort()
				+ "/ serving " + pages);
	}

	// Port 0 takes a free one.
	public static HttpServer start(int port, Path pages) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, pages));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Path pages) throws IOException {
		String asked = exchange.getRequestURI().getPath().substring(1);
		String query = exchange.getRequestURI().getQuery();
		List<String> found = new ArrayList<String>();
		for (String line : Files.readAllLines(pages, StandardCharsets.UTF_8)) {
			String[] page = line.split("\t", -1);
			if (line.startsWith("#") || page.length < 5) {
				continue;
			}
			if (asked.equals("search") ? page[1].toLowerCase(Locale.ROOT).contains(
					searchText(query)) : page[0].equals(asked) || page[1].equalsIgnoreCase(asked)) {
				found.add(toJson(page));
			}
		}
		String body;
		int status = 200;
		if (asked.equals("search")) {
			body = "{\"data\":[" + String.join(",", found) + "]}";
		} else if (found.isEmpty()) {
			status = 404;
			body = "{\"error\":{\"message\":\"Unknown page\"}}";
		} else {
			body = found.get(0);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String searchText(String query) {
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			if (parameter.startsWith("q=")) {
				return parameter.substring(2).toLowerCase(Locale.ROOT);
			}
		}
		return "";
	}

	private static String toJson(String[] page) {
		return "{\"id\":" + quote(page[0]) + ",\"name\":" + quote(page[1]) + ",\"category\":"
				+ quote(page[2]) + (page[3].isEmpty() ? "" : ",\"likes\":" + page[3])
				+ ",\"link\":" + quote(page[4]) + "}";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
