/*
 * Serves a small loopback-only JSON API under /api/v1/ for listing games, reading status,
 * launching, stopping and rescanning. start does nothing unless a port is configured, loads a
 * 64-hex-digit token, and installs one handler that checks the Host header and bearer token before
 * passing each request to handle. handle routes on the raw path and method: games and rescan are
 * answered on the HTTP thread, while status, stop and launch run as a FutureTask on the Swing
 * thread. The HTTP thread waits for that task's result before replying.
 */
package pritalio.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

public final class IntegrationApi {
	private static final String PREFIX = "/api/v1/";

	/**
	 * The API calls these only from inside handle's Swing-thread task; a null from current means
	 * no game is running.
	 */
	public interface Controls {
		Game current();

		// returns false if the launch is refused
		boolean launch(Game game);

		void stop();
	}

	/**
	 * Carries the status and JSON body from the Swing task back to the waiting HTTP thread.
	 */
	private record Response(int status, String body) {
	}

	private IntegrationApi() {
	}

	public static void start(Config config, String app, String version, Library library, Predicate<Game> accepted,
			Controls controls) {
		// A port of 0, which is also the fallback passed here, leaves the API off, and no token is
		// read.
		int port = config.getInt("integration." + app + ".port", 0);
		if (port == 0) {
			return;
		}
		try {
			// strip drops a trailing newline from the file, and anything other than exactly 64 hex
			// digits keeps the API off through the catch below.
			String token = Files.readString(config.home().resolve("integration.token")).strip();
			if (!token.matches("[0-9a-fA-F]{64}")) {
				throw new IOException("integration.token must contain 64 hex digits");
			}

			// IllegalArgumentException, for example from an out-of-range port, is also caught
			// below.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 8);
			byte[] expectedAuthorization = ("Bearer " + token).getBytes(StandardCharsets.UTF_8);
			server.createContext(PREFIX, exchange -> {
				try (exchange) {
					if (!("127.0.0.1:" + port).equals(
							exchange.getRequestHeaders().getFirst("Host"))) {
						reply(exchange, 400, "{\"error\":\"invalid_host\"}");
						return;
					}
					String authorization = exchange.getRequestHeaders().getFirst("Authorization");
					// isEqual compares without stopping at the first differing byte. The header
					// must be "Bearer " plus the token with the same hex case as the file.
					if (authorization == null || !MessageDigest.isEqual(expectedAuthorization,
							authorization.getBytes(StandardCharsets.UTF_8))) {
						exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
						reply(exchange, 401, "{\"error\":\"unauthorized\"}");
						return;
					}
					handle(exchange, app, version, library, accepted, controls);
				}
			});
			server.start();
			System.out.println("[integration] " + app + " API on http://127.0.0.1:" + port + PREFIX);
		} catch (IOException | IllegalArgumentException exception) {
			System.err.println("[integration] " + app + " API could not start: " + exception.getMessage());
		}
	}

	private static void handle(HttpExchange exchange, String app, String version, Library library,
			Predicate<Game> accepted, Controls controls) throws IOException {
		// The path is not decoded. For example, /api/v1/launch/nes/x gives the parts [launch, nes,
		// x], and the -1 limit keeps empty trailing segments, so "launch/nes/" still has three
		// parts.
		String raw = exchange.getRequestURI().getRawPath().substring(PREFIX.length());
		String[] parts = raw.split("/", -1);
		boolean read = raw.equals("status") || raw.equals("games");
		boolean launch = parts.length == 3 && parts[0].equals("launch");
		if (!read && !launch && !raw.equals("stop") && !raw.equals("rescan")) {
			reply(exchange, 404, "{\"error\":\"not_found\"}");
			return;
		}

		// status and games require GET, and all other routes require POST.
		String allowed = read ? "GET" : "POST";
		if (!allowed.equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Allow", allowed);
			reply(exchange, 405, "{\"error\":\"method_not_allowed\"}");
			return;
		}
		if (raw.equals("games")) {
			String body = "{\"games\":[" + library.snapshot().games().values().stream().flatMap(Collection::stream)
					.filter(accepted).map(IntegrationApi::gameJson)
					.collect(Collectors.joining(",")) + "]}";
			reply(exchange, 200, body);
			return;
		}
		if (raw.equals("rescan")) {
			library.rescanAsync();
			reply(exchange, 202, "{\"accepted\":true}");
			return;
		}

		// Runs on the Swing thread; the reply waits for its result.
		FutureTask<Response> task = new FutureTask<>(() -> {
			Game running = controls.current();
			if (raw.equals("status")) {
				return new Response(200, "{\"app\":" + quote(app) + ",\"version\":" + quote(version)
						+ ",\"game\":" + (running == null ? "null" : gameJson(running)) + "}");
			}
			if (raw.equals("stop")) {
				controls.stop();
				return new Response(202, "{\"accepted\":true}");
			}
			// The running check and the launch happen in the same Swing task, so no other
			// Swing-thread work can start a game in between.
			if (running != null) {
				return new Response(409, "{\"error\":\"game_running\"}");
			}
			// A game that exists but fails accepted gets the same 404 as one that is missing.
			Game game = library.snapshot().find(parts[1], parts[2]).filter(accepted).orElse(null);
			if (game == null) {
				return new Response(404, "{\"error\":\"game_not_found\"}");
			}
			return controls.launch(game) ? new Response(202, "{\"accepted\":true}")
					: new Response(409, "{\"error\":\"launch_rejected\"}");
		});
		SwingUtilities.invokeLater(task);

		Response response;
		try {
			response = task.get();
		} catch (InterruptedException exception) {
			// Restores the interrupt flag that get cleared before answering 503.
			Thread.currentThread().interrupt();
			response = new Response(503, "{\"error\":\"interrupted\"}");
		} catch (ExecutionException exception) {
			System.err.println("[integration] " + exception.getCause());
			response = new Response(500, "{\"error\":\"internal_error\"}");
		}
		reply(exchange, response.status(), response.body());
	}

	private static String gameJson(Game game) {
		return "{\"system\":" + quote(game.system().id()) + ",\"id\":" + quote(game.id())
				+ ",\"name\":" + quote(game.name()) + "}";
	}

	private static String quote(String value) {
		StringBuilder out = new StringBuilder("\"");
		for (int index = 0; index < value.length(); index++) {
			char character = value.charAt(index);
			switch (character) {
				case '"', '\\' -> out.append('\\').append(character);
				default -> {
					if (character < 0x20) {
						out.append(String.format("\\u%04x", (int) character));
					} else {
						out.append(character);
					}
				}
			}
		}
		return out.append('"').toString();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.getResponseHeaders().set("Cache-Control", "no-store");
		// The length comes from the UTF-8 bytes rather than the chars, so names with multibyte
		// characters get the right Content-Length.
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
