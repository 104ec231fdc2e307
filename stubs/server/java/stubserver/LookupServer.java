// Replacement for the remote-config service and the carrier-lookup API (neither is served here),
// on the JDK's HttpServer with no other dependency. Data: stubs/server/data.properties.
//   GET  /remote-config            the config.* values as one JSON object of strings
//   GET  /carriers_db.zip          the database update archive, the file named by db.zip
//   GET  /s/<signature>/<query>    single lookup (v3, ThreadGetMnpNumber)
//   POST /s/<signature>/<query>    bulk lookup (v4, ActivityCheckMnp), form field "body" holding
//                                  base64 of {"size":N,"numbers":["79…",…]}
// A request is answered only when its SLA and UID are the configured ones and its signature is
// the one the client builds: sign = md5(query with the secret), signature = md5(query + salt).
// Run on its own: see README.md ("Stand-ins").
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the properties file once at start and sends every request through handle, which picks the
 * answer by path; any exception there becomes a 500 with an empty JSON object, and an unknown path
 * a 404. After the signature check, a bulk request must also carry the MD5 of its decoded form
 * body in the query, and gets one ported operator code per quoted number, "0" where none is
 * listed. A single lookup reports the operator of the longest listed prefix of the number, plus an
 * mnp route when that number is listed as ported.
 */
public final class LookupServer {
    private final Properties data = new Properties();

    private LookupServer(String dataFile) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data.load(in);
        }
    }

    /** Starts the server on the loopback port given (0: a free one); stop it with stop(0). */
    public static HttpServer start(int port, String dataFile) throws IOException {
        final LookupServer server = new LookupServer(dataFile);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "{}");
            }
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        HttpServer http = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/server/data.properties");
        System.out.println("Listening on http://127.0.0.1:" + http.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/remote-config")) {
            StringBuilder json = new StringBuilder();
            for (String key : data.stringPropertyNames()) {
                if (key.startsWith("config.")) {
                    json.append(json.length() == 0 ? "{" : ",").append(quote(key.substring(7)))
                            .append(':').append(quote(data.getProperty(key)));
                }
            }
            reply(exchange, 200, json.append('}').toString());
            return;
        }
        if (path.equals("/carriers_db.zip")) {
            reply(exchange, 200, "application/zip", Files.readAllBytes(Paths.get(data.getProperty("db.zip"))));
            return;
        }
        Matcher m = Pattern.compile("/s/([0-9a-f]{32})/(v[34])-sla(.*)").matcher(path);
        if (!m.matches()) {
            reply(exchange, 404, "{}");
            return;
        }
        String query = m.group(2) + "-sla" + m.group(3);
        boolean bulk = m.group(2).equals("v4");
        String head = m.group(2) + "-sla" + data.getProperty("config.SLA") + "-uid" + data.getProperty("config.UID") + "-sign";
        String sign = query.startsWith(head) && query.length() >= head.length() + 32
                ? query.substring(head.length(), head.length() + 32) : "";
        String salt = bulk ? "SIGN_SALT_PLACEHOLDER" : "YOUR_SIGNATURE_SALT";
        if (sign.isEmpty() || !sign.equals(md5(query.replace(sign, data.getProperty("config.SECRET"))))
                || !m.group(1).equals(md5(query + salt))) {
            reply(exchange, 403, "{\"response\":{\"code\":403}}");
            return;
        }
        if (bulk) {
            String form = read(exchange.getRequestBody());
            String body = URLDecoder.decode(form.substring(form.indexOf("body=") + 5), "UTF-8");
            if (!query.contains("=postmd5:" + md5(body))) {
                reply(exchange, 403, "{\"response\":{\"code\":403}}");
                return;
            }
            String numbers = new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8);
            List<String> codes = new ArrayList<>();
            Matcher n = Pattern.compile("\"(\\d+)\"").matcher(numbers);
            while (n.find()) codes.add(quote(data.getProperty("ported." + n.group(1), "0")));
            reply(exchange, 200, "{\"response\":{\"code\":200,\"data\":{\"mnp\":{\"bulk\":" + codes + "}}}}");
            return;
        }
        Matcher num = Pattern.compile("=number:\\+(\\d+)=").matcher(query);
        String number = num.find() ? num.group(1) : "";
        String ported = data.getProperty("ported." + number);
        String route = "{\"default\":" + operator(issuedTo(number))
                + (ported != null ? ",\"mnp\":" + operator(ported) : "") + "}";
        String active = ported != null ? "{\"type\":\"mnp\"}" : "\"default\"";
        reply(exchange, 200, "{\"response\":{\"code\":200,\"data\":{\"active_route\":" + active
                + ",\"route\":" + route + "}}}");
    }

    private String issuedTo(String number) {
        for (int len = number.length(); len > 0; len--) {
            String code = data.getProperty("prefix." + number.substring(0, len));
            if (code != null) return code;
        }
        return "";
    }

    private String operator(String code) {
        String[] parts = data.getProperty("operator." + code, "|").split("\\|", 2);
        return "{\"ServiceProvider_name\":" + quote(parts[0]) + ",\"ServiceProvider_region\":"
                + quote(parts.length > 1 ? parts[1] : "") + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String read(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        reply(exchange, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
