// Stand-in for the app's PHP backend, which can't be had here. It serves the four endpoints that the app
// calls, over HTTPS on 127.0.0.1:443, and computes every answer from the data file it is given.
// Run: java stubs/Backend.java <data file> <PKCS12 keystore> <keystore password>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    // One record a line, its fields split by "|": user, time, sale and result (see the sample file).
    static final List<String[]> records = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[0]), UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) records.add(line.split("\\|"));
        }
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/backend/", Backend::handle);
        server.start();
        System.out.println("Stand-in backend listening on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String body = switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "login_end_user.php" -> login(params(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            case "get_sales_times.php" -> salesTimes();
            case "get_sub_user_summary.php" -> summary(query.get("sub_user_id"), false, query);
            case "get_summary_data.php" -> summary(query.get("user_id"), true, query);
            default -> null;
        };
        byte[] out = body == null ? new byte[0] : body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return params;
    }

    static List<String[]> all(String kind) {
        return records.stream().filter(r -> r[0].equals(kind)).collect(Collectors.toList());
    }

    static String json(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    // user|id|parent_user_id|display_id|username|password|agent_id|commission_rate|compensation|is_active|agent_name
    static String login(Map<String, String> form) {
        for (String[] u : all("user")) {
            if (u[6].equals(form.get("agent_id")) && u[4].equals(form.get("username")) && u[5].equals(form.get("password"))) {
                return "{\"status\":\"success\",\"user\":{\"id\":" + u[1] + ",\"parent_user_id\":" + u[2]
                        + ",\"display_id\":" + u[3] + ",\"username\":" + json(u[4]) + ",\"commission_rate\":" + u[7]
                        + ",\"compensation\":" + u[8] + ",\"is_active\":" + u[9] + ",\"agent_name\":" + json(u[10]) + "}}";
            }
        }
        return "{\"status\":\"error\",\"message\":\"Wrong agent ID, username or password\"}";
    }

    // time|id|name
    static String salesTimes() {
        return "{\"success\":true,\"data\":[" + all("time").stream()
                .map(t -> "{\"id\":" + json(t[1]) + ",\"name\":" + json(t[2]) + "}")
                .collect(Collectors.joining(",")) + "]}";
    }

    // A sub-user's sales, or with forAgent those of every sub-user whose parent is the user, at that user's rates.
    // sale|sub_user_id|date|sales_time_id|number|amount|voucher and result|date|sales_time_id|winning_number
    static String summary(String userId, boolean forAgent, Map<String, String> query) {
        String[] user = all("user").stream().filter(u -> u[1].equals(userId)).findFirst().orElse(null);
        if (user == null) return "{\"success\":false,\"message\":\"Unknown user " + userId + "\"}";
        Set<String> sellers = forAgent
                ? all("user").stream().filter(u -> u[2].equals(userId)).map(u -> u[1]).collect(Collectors.toSet())
                : Set.of(userId);
        String from = query.get("start_date"), to = query.get("end_date"), session = query.get("session_id");
        Map<String, String> results = new HashMap<>();
        for (String[] r : all("result")) results.put(r[1] + "|" + r[2], r[3]);
        long total = 0, winningAmount = 0;
        Set<String> vouchers = new HashSet<>();
        for (String[] s : all("sale")) {
            if (sellers.contains(s[1]) && s[2].compareTo(from) >= 0 && s[2].compareTo(to) <= 0 && s[3].equals(session)) {
                long amount = Long.parseLong(s[5]);
                total += amount;
                vouchers.add(s[6]);
                if (s[4].equals(results.get(s[2] + "|" + session))) winningAmount += amount;
            }
        }
        long commission = total * Long.parseLong(user[7]) / 100, net = total - commission;
        long ratio = Long.parseLong(user[8]), payout = winningAmount * ratio;
        return "{\"success\":true,\"data\":{\"total_sales\":" + total + ",\"commission\":" + commission
                + ",\"net_after_commission\":" + net + ",\"winning_number\":" + json(results.getOrDefault(from + "|" + session, ""))
                + ",\"winning_amount\":" + winningAmount + ",\"winning_ratio\":" + ratio + ",\"winning_payout\":" + payout
                + ",\"net_profit_loss\":" + (payout - net) + ",\"voucher_count\":" + vouchers.size() + "}}";
    }
}
