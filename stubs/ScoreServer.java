/*
 * Stand-in for the game's score server (EWGAMEURL), which is not part of this project: a small
 * HTTP server on localhost that answers the game's two requests and keeps the scores in memory.
 *
 *   java stubs/ScoreServer.java [port]      (default port 8765, as in yeti.jad)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer
{
	static final List<String> names = new ArrayList<>();
	static final List<Integer> scores = new ArrayList<>();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/highscore.php", ScoreServer::post);
		server.createContext("/loadscore.php", ScoreServer::list);
		server.start();
		System.out.println("score server on http://localhost:" + port);
	}

	// highscore.php?ewgameid=..&ewuserid=NAME&ewscore=N&ewdeviceid=..: keeps the score
	static void post(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		int score = Integer.parseInt(query.get("ewscore"));
		String name = query.get("ewuserid");
		synchronized (names)
		{
			// best first
			int at = 0;
			while (at < scores.size() && scores.get(at) >= score)
				at++;
			names.add(at, name);
			scores.add(at, score);
		}
		System.out.println("kept " + name + " " + score);
		answer(exchange, "OK");
	}

	// loadscore.php: the kept scores, best first, one entry a line ('$' breaks a line on the phone)
	static void list(HttpExchange exchange) throws IOException
	{
		StringBuilder text = new StringBuilder();
		synchronized (names)
		{
			for (int i = 0; i < names.size(); i++)
				text.append(i + 1).append(". ").append(names.get(i)).append('$')
					.append(scores.get(i) / 10).append('.').append(scores.get(i) % 10).append("$$");
		}
		answer(exchange, text.toString());
	}

	static void answer(HttpExchange exchange, String body) throws IOException
	{
		byte[] bytes = ("<RET>" + body + "</RET>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
