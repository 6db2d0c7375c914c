// Stand-in for the game's score server (scores.example in NetScore), not the real service.
// Loopback only, entries kept in memory while it runs. Start: java stubs/ScoreServer.java PORT
// GET /arso/game_score.asp?uploadData=NAME$NUMBER$SCORE stores an entry and answers the ranking
// with the upload's score and ranks; uploadData=@ answers the ranking only. A request it cannot
// read gets 400.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

	// entries in rank order: higher score first, an equal score below the earlier ones
	private static final List<Entry> entries = new ArrayList<>();

	private static class Entry {
		String name;
		long score;
		LocalDate day;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/arso/game_score.asp", ScoreServer::handle);
		server.start();
		System.out.println("score server on 127.0.0.1:" + args[0]);
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String reply = null;
		if (query != null && query.startsWith("uploadData=")) {
			reply = answer(query.substring("uploadData=".length()));
		}
		byte[] body = (reply == null ? "bad request" : reply).getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(reply == null ? 400 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The reply to one uploadData value, or null when it cannot be read. */
	private static String answer(String data) {
		LocalDate day = LocalDate.now();
		Entry upload = null;
		if (!data.equals("@")) {
			String[] parts = data.split("\\$", -1);
			if (parts.length != 3 || !parts[0].matches("[^<>?$%*^&(]+")
					|| !parts[1].matches("[0-9]+") || !parts[2].matches("[0-9]{1,18}")) {
				return null;
			}
			upload = new Entry();
			upload.name = parts[0].replace(' ', '_');
			upload.score = Long.parseLong(parts[2]);
			upload.day = day;
			int at = 0;
			while (at < entries.size() && entries.get(at).score >= upload.score) {
				at++;
			}
			entries.add(at, upload);
		}

		List<Entry> today = new ArrayList<>();
		for (Entry e : entries) {
			if (e.day.equals(day)) {
				today.add(e);
			}
		}
		StringBuilder reply = new StringBuilder();
		reply.append('%');
		topFive(reply, today);
		reply.append('*');
		topFive(reply, entries);
		if (upload != null) {
			reply.append('^').append(upload.score).append("<$");
			reply.append('&').append(entries.indexOf(upload) + 1).append("<$");
			reply.append('(').append(today.indexOf(upload) + 1).append("<$");
		}
		return reply.toString();
	}

	private static void topFive(StringBuilder reply, List<Entry> ranked) {
		for (int i = 0; i < ranked.size() && i < 5; i++) {
			Entry e = ranked.get(i);
			reply.append(i + 1).append('>').append(e.name).append('<').append(e.score).append("?$");
		}
	}
}
