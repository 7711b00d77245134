// Stands in for the PNS (push notification) server's client registration REST API, on loopback.
package com.htc.lib1.cs.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps registrations in memory. POST {base}pns/v1/clients/{provider} adds a client: it needs a
 * JSON object with a reg_key, keeps that key, issues a new reg_id and answers both.
 * PUT {base}pns/v1/clients/{provider}/{regId} updates a known client whose reg_key matches: 404
 * for an unknown id, 401 for a wrong key. While unavailable, every request is answered 503.
 */
public class PnsStubServer {
    private static final String CLIENTS_PATH = "/pns/v1/clients/";

    private final HttpServer mServer;
    /**
     * Registrations live only in this map, keyed by reg_id. They are lost when the process ends,
     * and drop removes one so that a later PUT for it gets 404.
     */
    private final Map<String, JsonObject> mClients = new ConcurrentHashMap<>();
    private volatile boolean mUnavailable = false;

    private PnsStubServer(HttpServer server) {
        mServer = server;
    }

    /**
     * @param port Port on 127.0.0.1, 0 for any free one.
     */
    public static PnsStubServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final PnsStubServer stub = new PnsStubServer(server);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    stub.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return stub;
    }

    public String getBaseUri() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public JsonObject getClient(String regId) {
        JsonObject client = mClients.get(regId);
        return client == null ? null : client.deepCopy();
    }

    public int getClientCount() {
        return mClients.size();
    }

    public void drop(String regId) {
        mClients.remove(regId);
    }

    /**
     * This switch has no counterpart in the REST API. While it is true, handle answers 503 before
     * reading the path or body.
     */
    public void setUnavailable(boolean unavailable) {
        mUnavailable = unavailable;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (mUnavailable) {
            answer(exchange, 503, error("Service unavailable"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(CLIENTS_PATH)) {
            answer(exchange, 404, error("No such resource"));
            return;
        }
        String[] parts = path.substring(CLIENTS_PATH.length()).split("/");
        String method = exchange.getRequestMethod();
        JsonObject body;
        try {
            JsonElement json = JsonParser.parseString(readBody(exchange.getRequestBody()));
            if (!json.isJsonObject()) {
                throw new JsonParseException("Not a JSON object");
            }
            body = json.getAsJsonObject();
        } catch (JsonParseException e) {
            answer(exchange, 400, error("Malformed JSON: " + e.getMessage()));
            return;
        }
        // A reg_key that is missing or not a JSON primitive becomes an empty string. A POST then
        // gets 400, and a PUT gets 401 rather than 400.
        String regKey = body.has("reg_key") && body.get("reg_key").isJsonPrimitive()
                ? body.get("reg_key").getAsString() : "";
        if (parts.length == 1 && !parts[0].isEmpty() && "POST".equals(method)) {
            if (regKey.isEmpty()) {
                answer(exchange, 400, error("reg_key missing"));
                return;
            }
            String regId = UUID.randomUUID().toString();
            body.addProperty("provider", parts[0]);
            mClients.put(regId, body);
            JsonObject response = new JsonObject();
            response.addProperty("reg_id", regId);
            response.addProperty("reg_key", regKey);
            answer(exchange, 201, response);
        } else if (parts.length == 2 && !parts[0].isEmpty() && "PUT".equals(method)) {
            JsonObject client = mClients.get(parts[1]);
            if (client == null) {
                answer(exchange, 404, error("Unknown registration " + parts[1]));
                return;
            }
            if (!regKey.equals(client.get("reg_key").getAsString())) {
                answer(exchange, 401, error("Wrong reg_key"));
                return;
            }
            // Fields in the body overwrite stored ones, fields the PUT omits are kept, and
            // provider is set again from the path.
            JsonObject updated = client.deepCopy();
            for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
                updated.add(entry.getKey(), entry.getValue());
            }
            updated.addProperty("provider", parts[0]);
            mClients.put(parts[1], updated);
            answer(exchange, 200, new JsonObject());
        } else {
            answer(exchange, 405, error("Unsupported " + method + " " + path));
        }
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        PnsStubServer server = start(port);
        System.out.println("PNS stub server at " + server.getBaseUri());
    }
}
