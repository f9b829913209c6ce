/*
 * Puts a RelayGateway in front of a handler that always answers "handled", so seeing that body
 * means a request got through. Requests without the pairing cookie, or to a path the gateway does
 * not list, are stopped first. The pairing URL's path answers 303 to /?code=1234 and sets the
 * cookie. After that the handler answers only with that exact cookie and no foreign Origin header,
 * and a pairing request with a wrong relay secret is refused.
 */
package pritalio.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RelayGatewayTest {
  private final HttpClient http = HttpClient.newHttpClient();

  private HttpResponse<String> get(RelayGateway relay, String path, String... headers) throws Exception {
    var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + relay.port() + path));
    if (headers.length > 0) request.headers(headers);
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test void onlyTheCookieHolderReachesTheListedPaths() throws Exception {
    // Any request that reaches this handler has passed every gateway check.
    try (var relay = new RelayGateway(exchange -> {
      byte[] body = "handled".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (exchange) {
        exchange.getResponseBody().write(body);
      }
    })) {
      assertEquals(403, get(relay, "/api/layouts").statusCode(), "no cookie");
      assertEquals(404, get(relay, "/api/secret").statusCode(), "not a listed path");
      String pairing = relay.pairingUrl("http://127.0.0.1:" + relay.port(), "1234");
      // Keeps only the path and query from "/?" on, since the request builder supplies host and
      // port.
      var paired = get(relay, pairing.substring(pairing.indexOf("/?")));
      assertEquals(303, paired.statusCode());
      assertEquals("/?code=1234", paired.headers().firstValue("Location").orElseThrow());
      // Keeps just name=value, dropping the attributes after the first ';'.
      String cookie = paired.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
      assertTrue(cookie.startsWith("pritalio_relay="));
      assertEquals("handled", get(relay, "/api/layouts", "Cookie", cookie).body());
      assertEquals(403, get(relay, "/api/layouts", "Cookie", "pritalio_relay=guess").statusCode());
      // The right cookie alone is not enough when the Origin is another site.
      assertEquals(403, get(relay, "/api/layouts", "Cookie", cookie, "Origin", "https://elsewhere.example").statusCode());
      assertEquals(403, get(relay, "/?relay=guess&code=1").statusCode(), "a wrong secret sets nothing");
    }
  }
}
