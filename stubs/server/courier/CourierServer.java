/*
 * Stand-in for the courier back end that the app talks to (login.php, order_details.php, ... under
 * /app/), which can't be had here. It loads drivers and orders from a data file, keeps every
 * change (logins, order statuses, package scans, delays, chat, locations) in memory and answers
 * as the app reads the answers. Run it with
 *     java stubs/server/courier/CourierServer.java PORT stubs/server/courier-data.txt
 * and point the app at it with the serverUrl setting, http://127.0.0.1:PORT/app/.
 */
package courier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CourierServer {

    private static final String[] ORDER_FIELDS = {"order_id", "driver_uid", "shipper_name", "shipper_address",
            "receiver_name", "receiver_address", "pickup_date", "pickup_time", "service", "date_time", "foreign_id",
            "status", "foreign_status"};

    /** By user name: uid, username, password, full name. */
    public final Map<String, String[]> drivers = new HashMap<>();
    /** By order id: the order's fields, named as in ORDER_FIELDS. */
    public final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    /** By driver uid: the device token of a logged-in driver. */
    public final Map<String, String> tokens = new HashMap<>();
    /** By page and order id: the package numbers scanned. */
    public final Map<String, Set<String>> scans = new HashMap<>();
    /** "order_id driver_id text" lines. */
    public final List<String> delays = new ArrayList<>();
    public final List<String> chat = new ArrayList<>();
    /** "driver_id latitude,longitude" lines. */
    public final List<String> locations = new ArrayList<>();

    private final HttpServer http;

    public CourierServer(int port, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("driver")) {
                drivers.put(f[2], new String[]{f[1], f[2], f[3], f[4]});
            } else if (f[0].equals("order")) {
                Map<String, String> order = new LinkedHashMap<>();
                for (int i = 0; i < ORDER_FIELDS.length; i++) {
                    order.put(ORDER_FIELDS[i], f[i + 1]);
                }
                orders.put(f[1], order);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/app/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        byte[] answer = answer(path.substring(path.lastIndexOf('/') + 1), form).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    synchronized String answer(String page, Map<String, String> form) {
        String driverId = form.getOrDefault("driver_id", "");
        Map<String, String> order = orders.get(form.getOrDefault("order_id", ""));
        boolean own = order != null && order.get("driver_uid").equals(driverId);
        switch (page) {
            case "login.php": {
                String[] driver = drivers.get(form.getOrDefault("driver_username", ""));
                if (driver == null || !driver[2].equals(form.get("driver_password"))) {
                    return "{\"valid\":\"no\"}";
                }
                tokens.put(driver[0], form.getOrDefault("driver_gcm_id", ""));
                return "{\"valid\":\"yes\",\"uid\":\"" + driver[0] + "\",\"username\":\"" + json(driver[1])
                        + "\",\"fullname\":\"" + json(driver[3]) + "\"}";
            }
            case "logout.php":
                return tokens.remove(form.getOrDefault("driverUID", "")) != null ? "success" : "Not logged in";
            case "order_details.php":
                if (order == null) {
                    return "Order not found";
                }
                return "<b>Order# " + order.get("order_id") + "</b><br/>Shipper: " + order.get("shipper_name") + ", "
                        + order.get("shipper_address") + "<br/>Receiver: " + order.get("receiver_name") + ", "
                        + order.get("receiver_address") + "<br/>Pick-up: " + order.get("pickup_date") + " "
                        + order.get("pickup_time") + "<br/>Service: " + order.get("service");
            case "get_order.php":
                if (!own) {
                    return "{}";
                }
                StringBuilder json = new StringBuilder("{");
                for (Map.Entry<String, String> field : order.entrySet()) {
                    json.append(json.length() > 1 ? "," : "").append('"').append(field.getKey()).append("\":\"")
                            .append(json(field.getValue())).append('"');
                }
                return json.append('}').toString();
            case "accept_order.php":
            case "picked_order.php":
                if (!own) {
                    return "This order is not assigned to you.";
                }
                order.put("status", page.startsWith("accept") ? "1" : "3");
                return "success";
            case "delayed_order.php":
                if (!own) {
                    return "This order is not assigned to you.";
                }
                delays.add(form.get("order_id") + " " + driverId + " " + form.get("reason"));
                return "success";
            case "pick_order_item.php":
            case "deliver_order_item.php": {
                if (!own) {
                    return "This order is not assigned to you.";
                }
                Set<String> scanned = scans.computeIfAbsent(page + " " + form.get("order_id"), k -> new HashSet<>());
                scanned.add(form.get("pc"));
                return scanned.size() >= Integer.parseInt(form.get("tpc")) ? "complete" : "scanned";
            }
            case "driver_location.php":
                locations.add(driverId + " " + form.get("latitude") + "," + form.get("longitude"));
                return "success";
            case "chat_message.php":
                chat.add(driverId + " " + form.get("message"));
                return "success";
            default:
                return "Unknown page";
        }
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        CourierServer server = new CourierServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Courier server at http://127.0.0.1:" + server.port() + "/app/");
    }
}
