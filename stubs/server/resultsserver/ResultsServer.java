/*
 * Stand-in for the tournament's results server (app-data.example, results.tournament.example),
 * which can't be reached here. Runs and tests point http.proxyHost/http.proxyPort at it; it serves
 * a working copy of the files under stubs/server/data and computes each answer from them and the
 * request:
 *   /<cup>,service/mobile.GetAppDataService      the configuration (config.xml)
 *   /<cup>,<lang>,inapp,<edition>/teams/search   the teams of teams.txt whose names contain q
 *   /<cup>,<lang>,inapp,<edition>/photo/<match>  POST: stores the photo as photos/<match>.jpg
 *   /<cup>,<lang>,inapp,<edition>/live/<match>   pages/live.html for that match
 *   /<cup>,<lang>,inapp,<edition>/<page>         pages/<page>.html for that language and edition
 *   any other path                               the file of that path
 */
package resultsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ResultsServer implements HttpHandler {

	private static final Pattern CUP_PAGE = Pattern.compile("/[^,/]+,(\\w+),inapp,(\\d+)/(.*)");

	private final HttpServer server;
	private final Path data;

	/** Serves a fresh copy of the sample data on 127.0.0.1:port (0 picks a free port). */
	public ResultsServer(int port) throws IOException {
		data = Files.createTempDirectory("results-server");
		Path sample = Paths.get("stubs/server/data");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = data.resolve(sample.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Files.createDirectories(data.resolve("photos"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The working copy of the data: its feeds can be edited and the photos read. */
	public Path getData() {
		return data;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher cupPage = CUP_PAGE.matcher(path);
		byte[] body;
		if (path.endsWith(",service/mobile.GetAppDataService")) {
			body = Files.readAllBytes(data.resolve("config.xml"));
		} else if (cupPage.matches()) {
			String page = cupPage.group(3);
			String html;
			if (page.startsWith("photo/") && "POST".equals(exchange.getRequestMethod())) {
				try (InputStream in = exchange.getRequestBody()) {
					Files.write(data.resolve("photos/" + page.substring(6) + ".jpg"), in.readAllBytes());
				}
				html = "stored";
			} else if (page.equals("teams/search")) {
				html = searchTeams(exchange.getRequestURI().getRawQuery());
			} else if (page.startsWith("live/")) {
				html = read("pages/live.html").replace("{match}", page.substring(5));
			} else if (Files.exists(data.resolve("pages/" + page + ".html"))) {
				html = read("pages/" + page + ".html");
			} else {
				html = null;
			}
			body = html == null ? null : html.replace("{language}", cupPage.group(1))
					.replace("{edition}", cupPage.group(2)).getBytes(StandardCharsets.UTF_8);
		} else {
			Path file = data.resolve(path.substring(1));
			body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	private String read(String file) throws IOException {
		return new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8);
	}

	private String searchTeams(String rawQuery) throws IOException {
		String q = rawQuery == null ? "" : URLDecoder.decode(rawQuery.replaceFirst("^q=", ""), "UTF-8");
		StringBuilder list = new StringBuilder();
		List<String> teams = Files.readAllLines(data.resolve("teams.txt"), StandardCharsets.UTF_8);
		for (String team : teams) {
			if (team.toLowerCase().contains(q.toLowerCase())) {
				list.append("<li>").append(team).append("</li>");
			}
		}
		String safeQuery = q.replace("&", "&amp;").replace("<", "&lt;");
		return "<html><head><title>Teams matching " + safeQuery + "</title></head><body><ul>" + list
				+ "</ul></body></html>";
	}
}
