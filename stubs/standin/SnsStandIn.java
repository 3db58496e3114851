/*
 * Serves an in-memory imitation of Amazon SNS over local HTTP for the tests, keeping endpoints and
 * subscriptions in public maps that tests read and change.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Amazon SNS, which can't be reached from here: an HTTP server on 127.0.0.1 at a free port that
 * answers the SNS query protocol (form POSTs with Action=...) for CreatePlatformEndpoint, GetEndpointAttributes,
 * SetEndpointAttributes and Subscribe, and keeps their state. It doesn't check the keys it is sent.
 */
public class SnsStandIn implements AutoCloseable {
    /** Endpoint ARN to its attributes (Token, Enabled, ...). */
    public final Map<String, Map<String, String>> endpoints = new HashMap<>();
    /** Topic ARN to the endpoint ARNs subscribed to it. */
    public final Map<String, Set<String>> subscriptions = new HashMap<>();
    private final HttpServer server;

    public SnsStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        String action = params.get("Action");
        Map<String, String> attributes = new HashMap<>();
        for (int i = 1; params.containsKey("Attributes.entry." + i + ".key"); i++)
            attributes.put(params.get("Attributes.entry." + i + ".key"), params.get("Attributes.entry." + i + ".value"));
        String arn = params.get("EndpointArn");
        Map<String, String> endpoint = arn == null ? null : endpoints.get(arn);
        String result = "";
        if ("CreatePlatformEndpoint".equals(action)) {
            attributes.put("Token", params.get("Token"));
            attributes.putIfAbsent("Enabled", "true");
            arn = null;
            for (Map.Entry<String, Map<String, String>> held : endpoints.entrySet())
                if (held.getValue().get("Token").equals(params.get("Token")))
                    arn = held.getKey();
            if (arn == null) {
                arn = params.get("PlatformApplicationArn").replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
                endpoints.put(arn, attributes);
            } else if (!endpoints.get(arn).equals(attributes)) {
                error(exchange, 400, "InvalidParameter", "Invalid parameter: Token Reason: Endpoint " + arn
                        + " already exists with the same token, but different attributes.");
                return;
            }
            result = "<EndpointArn>" + arn + "</EndpointArn>";
        } else if ("Subscribe".equals(action)) {
            // Subscribes to any TopicArn without checking that the topic exists, whereas SNS
            // answers NotFound for a topic it doesn't have.
            subscriptions.computeIfAbsent(params.get("TopicArn"), topic -> new HashSet<>()).add(params.get("Endpoint"));
            result = "<SubscriptionArn>" + params.get("TopicArn") + ":"
                    + UUID.nameUUIDFromBytes(params.get("Endpoint").getBytes(StandardCharsets.UTF_8)) + "</SubscriptionArn>";
        } else if (endpoint == null) {
            error(exchange, 404, "NotFound", "Endpoint does not exist");
            return;
        } else if ("GetEndpointAttributes".equals(action)) {
            StringBuilder entries = new StringBuilder();
            for (Map.Entry<String, String> entry : endpoint.entrySet())
                entries.append("<entry><key>").append(entry.getKey()).append("</key><value>")
                        .append(entry.getValue()).append("</value></entry>");
            result = "<Attributes>" + entries + "</Attributes>";
        } else {
            // Any other action that names an existing endpoint merges its attributes here as
            // SetEndpointAttributes does. So DeleteEndpoint, for one, leaves the endpoint in place
            // here, whereas SNS deletes it and rejects actions it doesn't know.
            endpoint.putAll(attributes);
        }
        answer(exchange, 200, "<" + action + "Response><" + action + "Result>" + result + "</" + action + "Result>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>");
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        answer(exchange, status, "<ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + message
                + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    private static void answer(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
