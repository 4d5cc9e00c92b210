/*
 * Stand-in for the push notify server with which the app registers its push clients (the host the
 * app reaches as https://notify.example). The real server cannot be had, so this program keeps the
 * clients of each application in memory: a client is the JSON the app sends (push system, device
 * token and topic subscriptions). It sends no pushes; messages reach the app through the Firebase
 * stand-in in stubs/src.
 *
 * Run: java stubs/NotifyServer.java <address> <port> <keystore.p12> <password>   (JDK 17)
 *
 * Endpoints:
 *   POST   /api/application/{ident}/clients        creates a client: 201, Location: .../clients/{id}
 *   GET    /api/application/{ident}/clients        the application's clients: {"{id}": {client}, ...}
 *   POST   /api/application/{ident}/clients/{id}   replaces the client's token and subscriptions
 *   GET    /api/application/{ident}/clients/{id}   the client's JSON
 *   DELETE /api/application/{ident}/clients/{id}   removes the client
 * An unknown client answers 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NotifyServer {

    private static final Pattern CLIENTS = Pattern.compile("/api/application/([^/]+)/clients(?:/([^/]+))?/?");

    private static final int STATUS_OK = 200;
    private static final int STATUS_CREATED = 201;
    private static final int STATUS_NO_CONTENT = 204;
    private static final int STATUS_BAD_REQUEST = 400;
    private static final int STATUS_NOT_FOUND = 404;
    private static final int STATUS_METHOD = 405;

    /** Client JSON by "{ident}/{id}". */
    private final Map<String, String> mClients = new ConcurrentHashMap<>();
    private final AtomicLong mNextId = new AtomicLong(1);

    public static void main(String[] args) throws Exception {
        char[] password = args[3].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        NotifyServer notifyServer = new NotifyServer();
        server.createContext("/api/application/", notifyServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("notify server on https://" + args[0] + ":" + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher matcher = CLIENTS.matcher(exchange.getRequestURI().getPath());
            if (!matcher.matches()) {
                send(exchange, STATUS_NOT_FOUND, null);
                return;
            }
            String ident = matcher.group(1);
            String id = matcher.group(2);
            String method = exchange.getRequestMethod();
            if (id == null) {
                if ("GET".equals(method)) {
                    StringBuilder list = new StringBuilder();
                    for (Map.Entry<String, String> entry : mClients.entrySet()) {
                        if (entry.getKey().startsWith(ident + "/")) {
                            list.append(list.length() == 0 ? "{" : ",").append('"')
                                    .append(entry.getKey().substring(ident.length() + 1)).append("\":").append(entry.getValue());
                        }
                    }
                    send(exchange, STATUS_OK, list.length() == 0 ? "{}" : list.append('}').toString());
                    return;
                }
                if (!"POST".equals(method)) {
                    send(exchange, STATUS_METHOD, null);
                    return;
                }
                String body = readBody(exchange);
                if (body.isEmpty()) {
                    send(exchange, STATUS_BAD_REQUEST, null);
                    return;
                }
                id = String.valueOf(mNextId.getAndIncrement());
                mClients.put(ident + "/" + id, body);
                exchange.getResponseHeaders().set("Location", "/api/application/" + ident + "/clients/" + id);
                send(exchange, STATUS_CREATED, null);
                return;
            }
            String key = ident + "/" + id;
            String client = mClients.get(key);
            if (client == null) {
                send(exchange, STATUS_NOT_FOUND, null);
            } else if ("GET".equals(method)) {
                send(exchange, STATUS_OK, client);
            } else if ("POST".equals(method)) {
                String body = readBody(exchange);
                if (body.isEmpty()) {
                    send(exchange, STATUS_BAD_REQUEST, null);
                } else {
                    mClients.put(key, body);
                    send(exchange, STATUS_OK, null);
                }
            } else if ("DELETE".equals(method)) {
                mClients.remove(key);
                send(exchange, STATUS_NO_CONTENT, null);
            } else {
                send(exchange, STATUS_METHOD, null);
            }
        } finally {
            exchange.close();
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
