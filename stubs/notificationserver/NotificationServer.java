// Stand-in for the app's notification server (its backend, not to be had here). It keeps each
// notification's latest status for its device key: a POST of {"deviceKey","notificationId","status"}
// stores one, a GET with ?deviceKey=KEY answers with that key's {"notificationId":"status"}.
package notificationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationServer {
    private final Map<String, JSONObject> statusesByDevice = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Serves at the address of url, such as the app's notificationServerUrl setting. */
    public NotificationServer(String url) throws IOException {
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject report = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject statuses = statusesByDevice.computeIfAbsent(report.getString("deviceKey"), key -> new JSONObject());
                synchronized (statuses) {
                    statuses.put(report.getString("notificationId"), report.getString("status"));
                }
                answer = report.toString();
            } else {
                String query = String.valueOf(exchange.getRequestURI().getQuery());
                JSONObject statuses = statusesByDevice.get(query.replaceFirst("^deviceKey=", ""));
                answer = statuses == null ? "{}" : statuses.toString();
            }
        } catch (JSONException e) {
            code = 400;
            answer = e.getMessage();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
