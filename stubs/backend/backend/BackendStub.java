/*
 * Stand-in for the app's PHP backend, which can't be had here: an HTTP server on loopback that
 * keeps users, payment history and draw results in memory, seeded from stubs/backend/seed.json,
 * and answers the endpoints that the app calls from that state. Point the app at it with the
 * system property "sportstoto.api.url" (start does so).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class BackendStub {
    private final HttpServer server;
    private final JsonObject state;

    private BackendStub(HttpServer server, JsonObject state) {
        this.server = server;
        this.state = state;
    }

    /**
     * Starts on the given port of 127.0.0.1 (0 picks a free one) with the seed data, and points
     * the app at it.
     */
    public static BackendStub start(int port) throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BackendStub backend = new BackendStub(server, new Gson().fromJson(seed, JsonObject.class));
        server.createContext("/", backend::handle);
        server.start();
        System.setProperty("sportstoto.api.url", backend.url());
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The live state: "users", "payments" and "results", as in the seed file.
     */
    public JsonObject state() {
        return state;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        JsonObject reply = new JsonObject();
        int code = 200;
        switch (endpoint) {
            case "set_password.php": {
                JsonObject user = findUser("phone", params.get("phone"));
                if (user == null) {
                    user = new JsonObject();
                    user.addProperty("user_id", String.valueOf(users().size() + 1));
                    user.addProperty("phone", params.get("phone"));
                    user.addProperty("full_name", params.get("full_name"));
                    user.addProperty("balance", "0.00");
                    users().add(user);
                }
                user.addProperty("password", params.get("password"));
                reply.addProperty("status", "success");
                reply.addProperty("full_name", user.get("full_name").getAsString());
                break;
            }
            case "login.php": {
                JsonObject user = findUser("phone", params.get("phone"));
                if (user != null && user.get("password").getAsString().equals(params.get("password"))) {
                    reply = account(user);
                } else {
                    reply.addProperty("status", "error");
                    reply.addProperty("message", "Invalid phone number or password");
                }
                break;
            }
            case "get_user.php": {
                JsonObject user = params.containsKey("user_id") ? findUser("user_id", params.get("user_id"))
                        : findUser("phone", params.get("phone"));
                if (user != null) {
                    reply = account(user);
                } else {
                    code = 404;
                    reply.addProperty("status", "error");
                    reply.addProperty("message", "User not found");
                }
                break;
            }
            case "get_user_payment_history.php": {
                String phone = params.containsKey("user_phone") ? params.get("user_phone") : params.get("phone");
                JsonArray history = new JsonArray();
                for (JsonElement element : payments()) {
                    JsonObject payment = element.getAsJsonObject();
                    if (samePhone(payment.get("user_phone").getAsString(), phone)) {
                        JsonObject entry = payment.deepCopy();
                        entry.remove("user_phone");
                        entry.remove("ticket_image");
                        history.add(entry);
                    }
                }
                JsonObject data = new JsonObject();
                data.add("payment_history", history);
                reply.addProperty("status", "success");
                reply.add("data", data);
                break;
            }
            case "get_ticket_image.php": {
                JsonObject payment = findTicket(params);
                if (payment != null) {
                    JsonObject data = new JsonObject();
                    data.addProperty("ticket_image_url", url() + "ticket_image.png?request_id=" + payment.get("id").getAsInt());
                    reply.addProperty("status", "success");
                    reply.add("data", data);
                } else {
                    code = 404;
                    reply.addProperty("status", "error");
                    reply.addProperty("message", "No ticket image found");
                }
                break;
            }
            case "ticket_image.png": {
                JsonObject payment = findTicket(params);
                if (payment != null) {
                    send(exchange, 200, "image/png", png(payment.get("ticket_image").getAsString()));
                    return;
                }
                code = 404;
                reply.addProperty("status", "error");
                reply.addProperty("message", "No ticket image found");
                break;
            }
            case "get_results.php":
                reply.addProperty("success", true);
                reply.add("results", state.get("results"));
                break;
            default:
                code = 404;
                reply.addProperty("status", "error");
                reply.addProperty("message", "Unknown endpoint: " + endpoint);
        }
        send(exchange, code, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonArray users() {
        return state.getAsJsonArray("users");
    }

    private JsonArray payments() {
        return state.getAsJsonArray("payments");
    }

    private static boolean samePhone(String a, String b) {
        return b != null && a.replaceFirst("^\\+", "").equals(b.replaceFirst("^\\+", ""));
    }

    private JsonObject findUser(String field, String value) {
        for (JsonElement element : users()) {
            JsonObject user = element.getAsJsonObject();
            String own = user.get(field).getAsString();
            if (field.equals("phone") ? samePhone(own, value) : own.equals(value)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The payment of request_id, else the user_phone's first payment, when it has a ticket image.
     */
    private JsonObject findTicket(Map<String, String> params) {
        for (JsonElement element : payments()) {
            JsonObject payment = element.getAsJsonObject();
            boolean match = params.containsKey("request_id")
                    ? payment.get("id").getAsString().equals(params.get("request_id"))
                    : samePhone(payment.get("user_phone").getAsString(), params.get("user_phone"));
            if (match && payment.has("ticket_image")) {
                return payment;
            }
        }
        return null;
    }

    private static JsonObject account(JsonObject user) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        for (String field : new String[] {"user_id", "full_name", "phone", "balance"}) {
            reply.add(field, user.get(field));
        }
        return reply;
    }

    /**
     * A plain ticket picture: one colour, 160 by 80.
     */
    private static byte[] png(String colour) throws IOException {
        BufferedImage image = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(colour).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
