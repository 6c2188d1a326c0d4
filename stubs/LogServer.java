// Stand-in for the log server that CloudLogPrinter and DefaultLogPrinter post to, which can't be had.
// A small HTTP server on the JDK's own com.sun.net.httpserver, run as a single-file program:
//   java stubs/LogServer.java <port> <account> <password>
// POST /auth (form fields account, password): for the right pair answers {"token":"<fresh random token>"}, else 403.
// POST /log (header Authorization: JWT <token>, form fields): 401 unless the token was issued here; otherwise
// prints the entry as one line with every field it received and answers {"code":0,"status_code":0}.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LogServer {
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/LogServer.java <port> <account> <password>");
            System.exit(2);
        }
        String account = args[1], password = args[2];
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        SecureRandom random = new SecureRandom();
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/auth", exchange -> {
            Map<String, String> form = form(exchange);
            if (account.equals(form.get("account")) && password.equals(form.get("password"))) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                tokens.add(token);
                reply(exchange, 200, "{\"token\":\"" + token + "\"}");
            } else {
                reply(exchange, 403, "{\"error\":\"wrong account or password\"}");
            }
        });
        server.createContext("/log", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("JWT ") || !tokens.contains(authorization.substring(4))) {
                reply(exchange, 401, "{\"error\":\"unknown token\"}");
                return;
            }
            System.out.println("log " + form(exchange).toString().replace("\n", "\\n"));
            reply(exchange, 200, "{\"code\":0,\"status_code\":0}");
        });
        server.start();
        System.out.println("log server listening on port " + server.getAddress().getPort());
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
