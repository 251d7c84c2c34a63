/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the URLs the app calls. Each app's JSON, promo and users are
 * files under stubs/data/apps/<id>/ (images in its images/); device ids, the mailing list, login sessions and Facebook
 * profiles are kept in memory while it runs.
 * Alone: java -cp target/classes server.AppServer [port] [data folder]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {

    private static final Pattern APP_URL = Pattern.compile("/apps/(\\d+)(?:/(devices|login|logout|facebook|promo|images/[\\w.-]+))?");
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");
    private final HttpServer http;
    private final File data;
    public final Set<String> devices = ConcurrentHashMap.newKeySet();
    public final List<String> mailingList = new CopyOnWriteArrayList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> facebookProfiles = new ConcurrentHashMap<>();

    public AppServer(int port, File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new AppServer(port, new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Server stand-in on http://localhost:" + port + "/");
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        Matcher url = APP_URL.matcher(path);
        File app = url.matches() ? new File(data, "apps/" + url.group(1)) : null;
        byte[] reply = null;
        if (path.equals("/mailing_list") && form.containsKey("email")) {
            mailingList.add(form.get("email"));
            reply = json("message", "Subscribed");
        } else if (app != null && app.isDirectory()) {
            reply = answerApp(app, url.group(2) == null ? "app.json" : url.group(2), form);
        }
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (reply != null) {
                out.write(reply);
            }
        }
    }

    private byte[] answerApp(File app, String action, Map<String, String> form) throws IOException {
        switch (action) {
            case "devices":
                String id = form.getOrDefault("appsbuilderid", "");
                if (!devices.contains(id)) {
                    id = UUID.randomUUID().toString();
                    devices.add(id);
                }
                return json("appsbuilderid", id);
            case "login":
                for (String line : Files.readAllLines(new File(app, "users.txt").toPath())) {
                    String[] user = line.split(":", 3);
                    if (user.length == 3 && user[0].equals(form.get("username")) && user[1].equals(form.get("password"))) {
                        String token = UUID.randomUUID().toString();
                        sessions.put(token, user[0]);
                        return ("{\"user_profile\":{\"username\":" + quote(user[0]) + ",\"name\":" + quote(user[2])
                                + ",\"token\":" + quote(token) + "}}").getBytes(StandardCharsets.UTF_8);
                    }
                }
                return json("message", "Wrong user name or password");
            case "logout":
                Matcher token = TOKEN.matcher(form.getOrDefault("user_profile", ""));
                boolean ended = token.find() && sessions.remove(token.group(1)) != null;
                return json("message", ended ? "Logged out" : "No such session");
            case "facebook":
                String profile = facebookProfiles.computeIfAbsent(form.getOrDefault("token", ""),
                        t -> "{\"name\":\"Facebook user " + (facebookProfiles.size() + 1) + "\",\"facebook_token\":" + quote(t) + "}");
                return ("{\"user_profile\":" + profile + "}").getBytes(StandardCharsets.UTF_8);
            default:
                File file = new File(app, action.equals("promo") ? "promo.json" : action);
                return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static byte[] json(String key, String value) {
        return ("{" + quote(key) + ":" + quote(value) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return quoted.append('"').toString();
    }
}
