// Stand-in for the game's login server, which can't be had: a small HTTP server on a loopback port
// (the JDK's com.sun.net.httpserver does the HTTP work). POST /login reads the login check's form and
// answers JSON: resultCode 1001 with a resultMsg (ac, wp, dp, ad, md) when tn and sd are present,
// resultCode 1002 when either is missing. Point Common.LOGIN_ADDR_KEY at getLoginAddr().
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LoginServer {
    private final HttpServer server;
    /** The form of the last login check. */
    public volatile Map<String, String> lastForm = new HashMap<String, String>();

    public LoginServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/login", this::login);
        server.start();
    }

    public String getLoginAddr() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/login";
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        Map<String, String> form = new HashMap<String, String>();
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        lastForm = form;
        boolean ok = !isEmpty(form.get("tn")) && !isEmpty(form.get("sd"));
        send(exchange, 200, ok
                ? "{\"resultCode\":1001,\"resultMsg\":{\"ac\":1,\"wp\":1,\"dp\":1,\"ad\":1,\"md\":1}}"
                : "{\"resultCode\":1002,\"resultMsg\":\"tn and sd are required\"}");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
