/*
 * Stand-in for the PDF merge service that the viewer's page download calls (the app reaches it as
 * https://pdf-service.docs.example/rest). The real service cannot be had, so this program does the
 * same work: it fetches a document's PDF and merges the requested pages into a new PDF, with
 * Apache PDFBox.
 *
 * Run: java -cp <pdfbox classpath> stubs/PdfMergeServer.java <address> <port> <keystore.p12> <password>
 *      (JDK 17; the keystore holds the certificate for pdf-service.docs.example)
 *
 * Endpoints (all below /rest):
 *   POST /rest/merge                 opens a merge; the body is its id, "/merge/<n>"
 *   POST /rest/merge/<n>/pdf         form url=<pdf url>&pages=1,3,6&password=<user password>&crypted=false
 *                                    (values URL-encoded):
 *                                    fetches the PDF and merges the pages (1-based, in the given order)
 *   GET  /rest/merge/<n>/download    the merged PDF
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfMergeServer {

    private static final String PREFIX = "/rest/merge";

    private static final int STATUS_OK = 200;
    private static final int STATUS_CREATED = 201;
    private static final int STATUS_BAD_REQUEST = 400;
    private static final int STATUS_NOT_FOUND = 404;
    private static final int STATUS_METHOD = 405;
    private static final int STATUS_ERROR = 500;

    /** Merged PDFs by merge number; an opened merge without pages yet maps to an empty array. */
    private final Map<Integer, byte[]> mMerges = new ConcurrentHashMap<>();
    private final AtomicInteger mNextMerge = new AtomicInteger(1);

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: java PdfMergeServer.java <address> <port> <keystore.p12> <password>");
            System.exit(2);
        }
        char[] password = args[3].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        final PdfMergeServer mergeServer = new PdfMergeServer();
        final HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName(args[0]), Integer.parseInt(args[1])), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", mergeServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("PdfMergeServer listening on " + args[0] + ":" + args[1] + PREFIX);
        System.out.flush();
    }

    private void handle(HttpExchange exchange) {
        int status = STATUS_ERROR;
        try {
            status = dispatch(exchange);
        } catch (Throwable t) {
            System.out.println("error on " + exchange.getRequestURI() + ": " + t);
            try {
                status = send(exchange, STATUS_ERROR, "text/plain", "internal error".getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // headers already sent: the connection is closed below
            }
        } finally {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " " + status);
            exchange.close();
        }
    }

    private int dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.equals(PREFIX)) {
            if (!"POST".equals(method)) {
                return send(exchange, STATUS_METHOD, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            }
            int merge = mNextMerge.getAndIncrement();
            mMerges.put(merge, new byte[0]);
            return send(exchange, STATUS_OK, "text/plain", (PREFIX.substring("/rest".length()) + "/" + merge).getBytes(StandardCharsets.UTF_8));
        }
        // /rest/merge/<n>/pdf or /rest/merge/<n>/download
        String[] s = path.startsWith(PREFIX + "/") ? path.substring(PREFIX.length() + 1).split("/", -1) : new String[0];
        Integer merge = null;
        try {
            merge = s.length == 2 ? Integer.valueOf(s[0]) : null;
        } catch (NumberFormatException e) {
            // no merge of that name
        }
        if (merge == null || !mMerges.containsKey(merge)) {
            return send(exchange, STATUS_NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        if ("pdf".equals(s[1]) && "POST".equals(method)) {
            return handleMerge(exchange, merge);
        }
        if ("download".equals(s[1]) && "GET".equals(method)) {
            byte[] pdf = mMerges.get(merge);
            if (pdf.length == 0) {
                return send(exchange, STATUS_NOT_FOUND, "text/plain", "no pages merged".getBytes(StandardCharsets.UTF_8));
            }
            return send(exchange, STATUS_OK, "application/pdf", pdf);
        }
        return send(exchange, STATUS_METHOD, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
    }

    /** Fetches the PDF named by the form and keeps the requested pages of it as the merge's PDF. */
    private int handleMerge(HttpExchange exchange, int merge) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String url = form.get("url");
        String pages = form.get("pages");
        if (url == null || pages == null || pages.isEmpty() || "true".equals(form.get("crypted"))) {
            return send(exchange, STATUS_BAD_REQUEST, "text/plain", "url and pages needed, password in plain".getBytes(StandardCharsets.UTF_8));
        }
        byte[] source;
        try (InputStream in = new URL(url).openStream()) {
            source = in.readAllBytes();
        }
        String password = form.get("password") == null ? "" : form.get("password");
        try (PDDocument document = PDDocument.load(source, password); PDDocument merged = new PDDocument()) {
            for (String page : pages.split(",")) {
                int number = Integer.parseInt(page.trim());
                if (number < 1 || number > document.getNumberOfPages()) {
                    return send(exchange, STATUS_BAD_REQUEST, "text/plain", ("no page " + number).getBytes(StandardCharsets.UTF_8));
                }
                merged.importPage(document.getPage(number - 1));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            merged.save(out);
            mMerges.put(merge, out.toByteArray());
        } catch (NumberFormatException e) {
            return send(exchange, STATUS_BAD_REQUEST, "text/plain", ("bad pages " + pages).getBytes(StandardCharsets.UTF_8));
        }
        return send(exchange, STATUS_CREATED, "text/plain", new byte[0]);
    }

    private static int send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }
}
