/*
 * Stand-in for the NPF server that the app calls (push, points, whitelist, ticket stamps), which
 * can't be had here. It keeps its state in memory and works out every answer from the request:
 * JSON {"retcode":"1"} on success, {"retcode":"0","reason":...} when refused. A request without
 * the caller's UID (X-SMARTPHONE-UID header, or the same tag in the user agent) is refused.
 * Each request is printed as one line on standard output.
 *
 * Run from the project root: java stubs/ApiServer.java PORT [WHITELIST_FILE]
 * (the whitelist file defaults to stubs/whitelist.xml; its last change is the whitelist's update time)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Year;
import java.time.YearMonth;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final Pattern UA_UID = Pattern.compile("X-SMARTPHONE-UID:([^;]+);");
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, String> pushFlags = new HashMap<>();
    private static final Set<String> pointGrants = new HashSet<>();
    private static Path whitelist;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        whitelist = Path.of(args.length > 1 ? args[1] : "stubs/whitelist.xml");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("listening on " + port);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String uid = uid(exchange);
        String line = method + " " + path + " uid=" + uid + " " + params;
        if (uid == null) {
            reply(exchange, line, 200, refuse("no uid"));
        } else if (path.equals("/api/whitelist/update")) {
            String update = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date(Files.getLastModifiedTime(whitelist).toMillis()));
            reply(exchange, line, 200, "{\"retcode\":\"1\",\"update\":\"" + update + "\"}");
        } else if (path.equals("/api/whitelist")) {
            reply(exchange, line, 200, Files.readString(whitelist));
        } else if (path.equals("/api/push/regist") && method.equals("POST")) {
            String token = params.get("token");
            if (token == null || token.isEmpty()) {
                reply(exchange, line, 200, refuse("no token"));
            } else {
                tokens.put(uid, token);
                reply(exchange, line, 200, OK);
            }
        } else if (path.equals("/api/push/setting") && method.equals("POST")) {
            String flag = params.get("flag");
            if (!"1".equals(flag) && !"0".equals(flag)) {
                reply(exchange, line, 200, refuse("flag must be 1 or 0"));
            } else {
                pushFlags.put(uid, flag);
                reply(exchange, line, 200, OK);
            }
        } else if (path.equals("/api/push/boot") && method.equals("POST")) {
            reply(exchange, line, 200, isPositive(params.get("push_id")) ? OK : refuse("no push_id"));
        } else if (path.equals("/api/point/add")) {
            String type = params.get("type");
            String period = "monthly".equals(type) ? YearMonth.now().toString()
                    : "yearly".equals(type) ? Year.now().toString() : null;
            if (period == null) {
                reply(exchange, line, 200, refuse("unknown type"));
            } else {
                boolean granted = pointGrants.add(uid + " " + type + " " + period);
                reply(exchange, line, 200, granted ? OK : refuse("already granted for " + period));
            }
        } else if (path.startsWith("/api/stamp_ticket_delay_for_app/") && method.equals("POST")) {
            String projectCode = path.substring("/api/stamp_ticket_delay_for_app/".length());
            reply(exchange, line, 200, projectCode.isEmpty() ? refuse("no project code") : OK);
        } else {
            reply(exchange, line, 404, refuse("not found"));
        }
    }

    private static final String OK = "{\"retcode\":\"1\"}";

    private static String refuse(String reason) {
        return "{\"retcode\":\"0\",\"reason\":\"" + reason + "\"}";
    }

    private static boolean isPositive(String value) {
        try {
            return Integer.parseInt(value) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String uid(HttpExchange exchange) {
        String uid = exchange.getRequestHeaders().getFirst("X-SMARTPHONE-UID");
        if (uid == null) {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            Matcher matcher = UA_UID.matcher(agent == null ? "" : agent);
            uid = matcher.find() ? matcher.group(1) : null;
        }
        return uid == null || uid.isEmpty() || uid.equals("-") ? null : uid;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, String line, int status, String body) throws IOException {
        System.out.println(line + " -> " + status + " " + (body.startsWith("{") ? body : body.length() + " chars"));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
