/*
 * Stand-in for the content distribution server that the app syncs from, logs in to and downloads
 * documents from (the test server the app reaches as http://titanic.cynelin.net/distserver). The
 * real server cannot be had, so this program serves the same protocol from a data folder.
 *
 * Run: java stubs/ContentServer.java <port> <dataDir>   (JDK 17, single-file source launch)
 *
 * Data folder:
 *   users.properties                      user=password pairs (Basic logins)
 *   categories/<id>.properties, <id>.png  name, parent (0 = top), sortkey, description, language,
 *                                         optional lastupdate, style
 *   documents/<id>/document.properties    name, category (0 = top), sortkey, description, language,
 *                                         versionnumber, lastupdate (epoch millis), purchase_id
 *                                         ("" = free), previewAvailable, accessLevel, entityName;
 *                                         server-only: subscription, contentKey
 *   documents/<id>/...                    mobile.xml, settings.xml, search.xml, cover.png, pages ...
 *   style/images/*.png                    hotspot icons shared by all documents
 *
 * Endpoints (all below /distserver):
 *   GET      /rest/publication/load/{apiKey}                  sync JSON
 *   GET      /rest/publication/accesstoken/{apiKey}           Basic login -> access token
 *   GET/HEAD /rest/download/release/{id}/native-android       document zip (+ X-SecurityKey)
 *   GET      /rest/cover/{id}/{w}/{h}, /rest/cover/category/{id}/{w}/{h}   covers (png)
 *   GET      /web/{id}/<path>                                 document files for online reading
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;


public class ContentServer {

    private static final String PREFIX = "/distserver";
    private static final String STYLE_IMAGES = "style/images/";
    private static final String DOCUMENT_PROPERTIES = "document.properties";

    private static final int STATUS_OK = 200;
    private static final int STATUS_PARTIAL = 206;
    private static final int STATUS_FORBIDDEN = 403;
    private static final int STATUS_NOT_FOUND = 404;
    private static final int STATUS_METHOD = 405;
    private static final int STATUS_RANGE = 416;
    private static final int STATUS_ERROR = 500;

    /** Access tokens issued by this process, mapped to the user they were issued to. */
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final Path mDataDir;
    private final int mPort;

    private ContentServer(Path dataDir, int port) {
        mDataDir = dataDir;
        mPort = port;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java ContentServer.java <port> <dataDir>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path dataDir = new File(args[1]).getCanonicalFile().toPath();
        if (!Files.isDirectory(dataDir.resolve("documents"))) {
            System.err.println("no documents folder in " + dataDir);
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        final ContentServer contentServer = new ContentServer(dataDir, port);
        final HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        final ExecutorService executor = Executors.newFixedThreadPool(8);
        server.createContext("/", contentServer::handle);
        server.setExecutor(executor);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            executor.shutdown();
            try {
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            System.out.println("ContentServer stopped");
            System.out.flush();
        }, "ContentServer-shutdown"));
        server.start();
        System.out.println("ContentServer listening on 127.0.0.1:" + port + PREFIX + " serving " + dataDir);
        System.out.flush();
    }

    // ------------------------------------------------------------------------------------------
    // dispatch

    private void handle(HttpExchange exchange) {
        int status = STATUS_ERROR;
        try {
            status = dispatch(exchange);
        } catch (Throwable t) {
            System.out.println("error on " + exchange.getRequestURI() + ": " + t);
            try {
                status = sendText(exchange, STATUS_ERROR, "internal error");
            } catch (IOException | RuntimeException ignored) {
                // headers already sent: the connection is closed below
            }
        } finally {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                    + " " + status);
            exchange.close();
        }
    }

    private int dispatch(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path == null || !(path.equals(PREFIX) || path.startsWith(PREFIX + "/"))) {
            return sendText(exchange, STATUS_NOT_FOUND, "not found");
        }
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD");
            return sendText(exchange, STATUS_METHOD, "method not allowed");
        }
        // segments of the path below /distserver; a trailing slash gives a trailing "" segment
        String[] s = path.substring(PREFIX.length()).split("/", -1);
        if (s.length >= 5 && "rest".equals(s[1]) && "publication".equals(s[2])) {
            if (s.length == 5 && "load".equals(s[3])) {
                return handleSync(exchange, s[4]);
            }
            if (s.length == 5 && "accesstoken".equals(s[3])) {
                return handleAccessToken(exchange, s[4]);
            }
        }
        if (s.length == 6 && "rest".equals(s[1]) && "download".equals(s[2]) && "release".equals(s[3])
                && "native-android".equals(s[5])) {
            return handleDownload(exchange, s[4]);
        }
        if (s.length >= 4 && "rest".equals(s[1]) && "cover".equals(s[2])) {
            if ("category".equals(s[3]) && (s.length == 5 || s.length == 7)) {
                return handleCover(exchange, mDataDir.resolve("categories").resolve(s[4] + ".png"), s[4],
                        s.length == 7 ? s[5] : null, s.length == 7 ? s[6] : null);
            }
            if (!"category".equals(s[3]) && (s.length == 4 || s.length == 6)) {
                return handleCover(exchange, mDataDir.resolve("documents").resolve(s[3]).resolve("cover.png"),
                        s[3], s.length == 6 ? s[4] : null, s.length == 6 ? s[5] : null);
            }
        }
        if (s.length >= 3 && "web".equals(s[1])) {
            String rel = path.substring(PREFIX.length() + "/web/".length() + s[2].length());
            return handleWeb(exchange, s[2], rel.startsWith("/") ? rel.substring(1) : rel);
        }
        return sendText(exchange, STATUS_NOT_FOUND, "not found");
    }

    // ------------------------------------------------------------------------------------------
    // endpoints

    /** The sync JSON: categories with their releases, and the top-level releases. */
    private int handleSync(HttpExchange exchange, String apiKey) throws IOException {
        if (apiKey.isEmpty()) {
            return sendText(exchange, STATUS_NOT_FOUND, "unknown api key");
        }
        Access access = accessCode(exchange);
        if (access == Access.INVALID) {
            return sendText(exchange, STATUS_FORBIDDEN, "invalid access code");
        }
        boolean member = access == Access.VALID;
        String base = baseUrl(exchange);
        List<Category> categories = loadCategories();
        List<Doc> docs = new ArrayList<>();
        for (Doc doc : loadDocuments()) {
            if (member || !doc.isPrivate()) {
                docs.add(doc);
            }
        }
        StringBuilder json = new StringBuilder(4096);
        json.append("{\"categories\":[");
        boolean first = true;
        for (Category category : categories) {
            if (category.parent == 0) {
                if (!first) {
                    json.append(',');
                }
                first = false;
                appendCategory(json, category, categories, docs, base);
            }
        }
        json.append("],\"releases\":");
        appendReleases(json, docs, 0, base);
        json.append('}');
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        return send(exchange, STATUS_OK, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Basic login against users.properties: 200 with a new token as the whole body, else 403. */
    private int handleAccessToken(HttpExchange exchange, String apiKey) throws IOException {
        if (apiKey.isEmpty()) {
            return sendText(exchange, STATUS_NOT_FOUND, "unknown api key");
        }
        String login = basicLogin(exchange);
        if (login == null) {
            return sendText(exchange, STATUS_FORBIDDEN, "login refused");
        }
        byte[] bytes = new byte[20];
        mRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        mTokens.put(token.toString(), login.substring(0, login.indexOf(':')));
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // no trailing newline: the app sends the body back as a header value
        return send(exchange, STATUS_OK, token.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** The document zip; paid documents only for a subscription login or a Play purchase, their size for all. */
    private int handleDownload(HttpExchange exchange, String id) throws Exception {
        Doc doc = loadDocument(id);
        if (doc == null) {
            return sendText(exchange, STATUS_NOT_FOUND, "no such document");
        }
        Headers request = exchange.getRequestHeaders();
        String login = basicLogin(exchange);
        if (doc.isPrivate() && accessCode(exchange) != Access.VALID && login == null) {
            return sendText(exchange, STATUS_FORBIDDEN, "members only");
        }
        byte[] contentKey = null;
        byte[] userPass = null;
        if (doc.isPaid()) {
            String purchaseData = request.getFirst("X-PurchaseData");
            if (purchaseData != null && !purchaseData.isEmpty()) {
                userPass = purchasePass(exchange, purchaseData, doc);
            } else if (login != null && doc.subscription) {
                userPass = loginPass(login);
            }
            // The size is offered before the purchase: a HEAD request gets it, but no key.
            if (userPass == null && !"HEAD".equals(exchange.getRequestMethod())) {
                return sendText(exchange, STATUS_FORBIDDEN, "not purchased");
            }
            String key = doc.props.getProperty("contentKey", "");
            if (key.isEmpty()) {
                System.out.println("document " + doc.id + " is paid but has no contentKey");
                return sendText(exchange, STATUS_ERROR, "document has no content key");
            }
            contentKey = key.getBytes(StandardCharsets.UTF_8);
        }
        byte[] zip = buildZip(doc, contentKey);
        Headers response = exchange.getResponseHeaders();
        response.set("Content-Type", "application/zip");
        if (contentKey != null && userPass != null) {
            response.set("X-SecurityKey", securityKey(userPass, contentKey));
        }
        return send(exchange, STATUS_OK, zip);
    }

    /** A cover png scaled down to fit width x height (no scaling without a size). */
    private int handleCover(HttpExchange exchange, Path file, String id, String width, String height)
            throws IOException {
        if (!id.matches("\\d+") || !Files.isRegularFile(file)) {
            return sendText(exchange, STATUS_NOT_FOUND, "no cover");
        }
        int w = parseSize(width);
        int h = parseSize(height);
        byte[] original = Files.readAllBytes(file);
        byte[] body = original;
        if (w > 0 && h > 0) {
            BufferedImage src = ImageIO.read(file.toFile());
            if (src == null) {
                return sendText(exchange, STATUS_ERROR, "unreadable cover");
            }
            double scale = Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
            if (scale < 1.0) {
                int dw = Math.max(1, (int) Math.round(src.getWidth() * scale));
                int dh = Math.max(1, (int) Math.round(src.getHeight() * scale));
                BufferedImage dst = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = dst.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.drawImage(src, 0, 0, dw, dh, null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(dst, "png", out);
                body = out.toByteArray();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        return send(exchange, STATUS_OK, body);
    }

    /** Plain document files for online reading: free documents and those with a preview. */
    private int handleWeb(HttpExchange exchange, String id, String rel) throws Exception {
        Doc doc = loadDocument(id);
        if (doc == null) {
            return sendText(exchange, STATUS_NOT_FOUND, "no such document");
        }
        if (doc.isPrivate() && accessCode(exchange) != Access.VALID) {
            return sendText(exchange, STATUS_FORBIDDEN, "members only");
        }
        if (doc.isPaid() && !doc.previewAvailable) {
            return sendText(exchange, STATUS_FORBIDDEN, "not readable online");
        }
        Path docDir = doc.dir;
        Path file = docDir.resolve(rel).normalize();
        if (!file.startsWith(docDir)) {
            return sendText(exchange, STATUS_FORBIDDEN, "path refused");
        }
        if (file.equals(docDir.resolve(DOCUMENT_PROPERTIES))) {
            return sendText(exchange, STATUS_NOT_FOUND, "not found");
        }
        if (!Files.isRegularFile(file)) {
            Path styleDir = mDataDir.resolve(STYLE_IMAGES).normalize();
            Path shared = mDataDir.resolve(rel).normalize();
            if (rel.startsWith(STYLE_IMAGES) && !shared.startsWith(styleDir)) {
                return sendText(exchange, STATUS_FORBIDDEN, "path refused");
            }
            if (rel.startsWith(STYLE_IMAGES) && Files.isRegularFile(shared)) {
                file = shared;
            } else {
                return sendText(exchange, STATUS_NOT_FOUND, "not found");
            }
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] body = Files.readAllBytes(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            return sendRange(exchange, body, range.substring("bytes=".length()).trim());
        }
        return send(exchange, STATUS_OK, body);
    }

    // ------------------------------------------------------------------------------------------
    // access

    private enum Access { NONE, VALID, INVALID }

    private Access accessCode(HttpExchange exchange) {
        String code = exchange.getRequestHeaders().getFirst("X-AccessCode");
        if (code == null || code.isEmpty()) {
            return Access.NONE;
        }
        return mTokens.containsKey(code) ? Access.VALID : Access.INVALID;
    }

    /** The decoded "user:password" of a Basic Authorization known to users.properties, else null. */
    private String basicLogin(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String login;
        try {
            login = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = login.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        Properties users = loadProperties(mDataDir.resolve("users.properties"));
        String password = users.getProperty(login.substring(0, colon));
        if (password == null || !MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8),
                login.substring(colon + 1).getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        return login;
    }

    /**
     * Checks the Play purchase headers for the document's product; returns the purchase token's
     * bytes (ISO-8859-1, as the app takes them) or null.
     */
    private byte[] purchasePass(HttpExchange exchange, String purchaseData, Doc doc) throws Exception {
        Headers request = exchange.getRequestHeaders();
        String signature = request.getFirst("X-PurchaseSignature");
        if (!"Android".equals(request.getFirst("X-OS")) || signature == null) {
            return null;
        }
        // The billing stand-in signs a purchase as Base64(SHA-256(purchase JSON in UTF-8)).
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8));
        byte[] expected = Base64.getEncoder().encodeToString(digest).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, signature.trim().getBytes(StandardCharsets.US_ASCII))) {
            return null;
        }
        Object parsed;
        try {
            parsed = new JsonReader(purchaseData).read();
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!(parsed instanceof Map)) {
            return null;
        }
        Map<?, ?> purchase = (Map<?, ?>) parsed;
        Object productId = purchase.get("productId");
        Object token = purchase.get("purchaseToken");
        Object state = purchase.get("purchaseState");
        if (!doc.purchaseId.equals(productId) || !(token instanceof String) || ((String) token).isEmpty()) {
            return null;
        }
        // 0 = purchased; 1 (cancelled) and 2 (refunded) grant nothing
        if (state != null && !"0".equals(String.valueOf(state)) && !"0.0".equals(String.valueOf(state))) {
            return null;
        }
        return ((String) token).getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The app's user pass for a Basic login: reverse(base64(lowercase_GERMAN("user:password"))).
     */
    static byte[] loginPass(String login) {
        String encoded = Base64.getEncoder().encodeToString(
                login.toLowerCase(Locale.GERMAN).getBytes(StandardCharsets.UTF_8));
        return new StringBuilder(encoded).reverse().toString().getBytes(StandardCharsets.UTF_8);
    }

    /** X-SecurityKey: the content key AES-encrypted with MD5(user pass), base64url with padding. */
    static String securityKey(byte[] userPass, byte[] contentKey) throws Exception {
        return Base64.getUrlEncoder().encodeToString(encrypt(contentKey, userPass));
    }

    /** AES/ECB/PKCS5 with key MD5(pass), the app's cipher. */
    static byte[] encrypt(byte[] data, byte[] pass) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(pass);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    // ------------------------------------------------------------------------------------------
    // data

    private static final class Category {
        int id;
        int parent;
        int sortkey;
        Properties props;
        long lastupdate;
    }

    private static final class Doc {
        int id;
        int category;
        int sortkey;
        Path dir;
        Properties props;
        String purchaseId;
        boolean previewAvailable;
        boolean subscription;

        boolean isPaid() {
            return !purchaseId.isEmpty();
        }

        boolean isPrivate() {
            return "PRIVATE".equalsIgnoreCase(props.getProperty("accessLevel", "PUBLIC").trim());
        }
    }

    private static final Comparator<Category> CATEGORY_ORDER =
            Comparator.comparingInt((Category c) -> c.sortkey).thenComparingInt(c -> c.id);
    private static final Comparator<Doc> DOC_ORDER =
            Comparator.comparingInt((Doc d) -> d.sortkey).thenComparingInt(d -> d.id);

    private List<Category> loadCategories() throws IOException {
        List<Category> categories = new ArrayList<>();
        File[] files = mDataDir.resolve("categories").toFile().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.matches("\\d+\\.properties")) {
                    Category category = new Category();
                    category.id = Integer.parseInt(name.substring(0, name.indexOf('.')));
                    category.props = loadProperties(file.toPath());
                    category.parent = intProp(category.props, "parent", 0);
                    category.sortkey = intProp(category.props, "sortkey", 0);
                    category.lastupdate = longProp(category.props, "lastupdate", file.lastModified());
                    categories.add(category);
                }
            }
        }
        categories.sort(CATEGORY_ORDER);
        return categories;
    }

    private List<Doc> loadDocuments() throws IOException {
        List<Doc> docs = new ArrayList<>();
        File[] dirs = mDataDir.resolve("documents").toFile().listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                Doc doc = loadDocument(dir.getName());
                if (doc != null) {
                    docs.add(doc);
                }
            }
        }
        docs.sort(DOC_ORDER);
        return docs;
    }

    private Doc loadDocument(String id) throws IOException {
        if (!id.matches("\\d{1,9}")) {
            return null;
        }
        Path dir = mDataDir.resolve("documents").resolve(id);
        Path propsFile = dir.resolve(DOCUMENT_PROPERTIES);
        if (!Files.isRegularFile(propsFile)) {
            return null;
        }
        Doc doc = new Doc();
        doc.id = Integer.parseInt(id);
        doc.dir = dir;
        doc.props = loadProperties(propsFile);
        doc.category = intProp(doc.props, "category", 0);
        doc.sortkey = intProp(doc.props, "sortkey", 0);
        doc.purchaseId = doc.props.getProperty("purchase_id", "").trim();
        doc.previewAvailable = Boolean.parseBoolean(doc.props.getProperty("previewAvailable", "false").trim());
        doc.subscription = Boolean.parseBoolean(doc.props.getProperty("subscription", "false").trim());
        return doc;
    }

    private static Properties loadProperties(Path file) throws IOException {
        Properties props = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            }
        }
        return props;
    }

    private static int intProp(Properties props, String key, int def) {
        try {
            return Integer.parseInt(props.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long longProp(Properties props, String key, long def) {
        try {
            return Long.parseLong(props.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ------------------------------------------------------------------------------------------
    // sync JSON

    private void appendCategory(StringBuilder json, Category category, List<Category> all, List<Doc> docs,
            String base) {
        Properties p = category.props;
        json.append("{\"id\":").append(category.id)
                .append(",\"parent\":").append(category.parent)
                .append(",\"sortkey\":").append(category.sortkey)
                .append(",\"name\":").append(quote(p.getProperty("name", "")))
                .append(",\"lastupdate\":").append(category.lastupdate)
                .append(",\"description\":").append(quote(p.getProperty("description", "")))
                .append(",\"language\":").append(quote(p.getProperty("language", "")));
        if (p.getProperty("style") != null) {
            json.append(",\"style\":").append(intProp(p, "style", -1));
        }
        json.append(",\"childCategories\":[");
        boolean first = true;
        for (Category child : all) {
            if (child.parent == category.id && child.id != category.id) {
                if (!first) {
                    json.append(',');
                }
                first = false;
                appendCategory(json, child, all, docs, base);
            }
        }
        json.append("],\"releases\":");
        appendReleases(json, docs, category.id, base);
        json.append('}');
    }

    private void appendReleases(StringBuilder json, List<Doc> docs, int categoryId, String base) {
        json.append('[');
        boolean first = true;
        for (Doc doc : docs) {
            if (doc.category != categoryId) {
                continue;
            }
            if (!first) {
                json.append(',');
            }
            first = false;
            Properties p = doc.props;
            json.append("{\"id\":").append(doc.id)
                    .append(",\"category\":").append(doc.category)
                    .append(",\"sortkey\":").append(doc.sortkey)
                    .append(",\"name\":").append(quote(p.getProperty("name", "")))
                    .append(",\"description\":").append(quote(p.getProperty("description", "")))
                    .append(",\"urlToWebView\":").append(quote(base + "/web/" + doc.id + "/mobile.html"))
                    .append(",\"previewAvailable\":").append(doc.previewAvailable)
                    .append(",\"purchase_id\":").append(quote(doc.purchaseId))
                    .append(",\"lastupdate\":").append(longProp(p, "lastupdate", 0))
                    .append(",\"language\":").append(quote(p.getProperty("language", "")))
                    .append(",\"versionnumber\":").append(intProp(p, "versionnumber", 0))
                    .append(",\"entityName\":").append(quote(p.getProperty("entityName", "")))
                    .append(",\"accessLevel\":").append(quote(p.getProperty("accessLevel", "PUBLIC").trim()))
                    .append(",\"tags\":[],\"tocItems\":[]}");
        }
        json.append(']');
    }

    private String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1" + (mPort == 80 ? "" : ":" + mPort);
        }
        return "http://" + host + PREFIX;
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }

    // ------------------------------------------------------------------------------------------
    // zip

    /**
     * The document folder (without document.properties) plus the shared style images, mobile.xml
     * first at the root; every file encrypted with the content key when one is given.
     */
    private byte[] buildZip(Doc doc, byte[] contentKey) throws Exception {
        List<Path> files = new ArrayList<>();
        try (java.util.stream.Stream<Path> walk = Files.walk(doc.dir)) {
            walk.filter(Files::isRegularFile).forEach(files::add);
        }
        files.remove(doc.dir.resolve(DOCUMENT_PROPERTIES));
        Comparator<Path> order = Comparator.comparingInt((Path f) -> rootRank(doc.dir.relativize(f).toString()))
                .thenComparing(f -> doc.dir.relativize(f).toString());
        files.sort(order);
        Map<String, Path> entries = new LinkedHashMap<>();
        for (Path file : files) {
            entries.put(doc.dir.relativize(file).toString().replace(File.separatorChar, '/'), file);
        }
        File[] styleImages = mDataDir.resolve(STYLE_IMAGES).toFile().listFiles();
        if (styleImages != null) {
            java.util.Arrays.sort(styleImages);
            for (File image : styleImages) {
                if (image.isFile() && image.getName().toLowerCase(Locale.ROOT).endsWith(".png")) {
                    entries.putIfAbsent(STYLE_IMAGES + image.getName(), image.toPath());
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, Path> entry : entries.entrySet()) {
                byte[] data = Files.readAllBytes(entry.getValue());
                if (contentKey != null) {
                    data = encrypt(data, contentKey);
                }
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTime(Files.getLastModifiedTime(entry.getValue()).toMillis());
                zip.putNextEntry(zipEntry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static int rootRank(String rel) {
        switch (rel) {
            case "mobile.xml": return 0;
            case "settings.xml": return 1;
            case "search.xml": return 2;
            default: return 3;
        }
    }

    // ------------------------------------------------------------------------------------------
    // web

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        String ext = lower.lastIndexOf('.') < 0 ? "" : lower.substring(lower.lastIndexOf('.') + 1);
        switch (ext) {
            case "xml": return "text/xml; charset=utf-8";
            case "html": case "htm": return "text/html; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "svg": return "image/svg+xml";
            case "mp4": case "m4v": return "video/mp4";
            case "webm": return "video/webm";
            case "3gp": return "video/3gpp";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            default: return "application/octet-stream";
        }
    }

    private static int parseSize(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------------------------------
    // responses

    private static int sendText(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        return send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the body with its Content-Length; a HEAD request gets the same headers and no body. */
    private static int send(HttpExchange exchange, int status, byte[] body) throws IOException {
        drainRequest(exchange);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return status;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }

    /** One "bytes=a-b", "bytes=a-" or "bytes=-n" range of the body as 206. */
    private static int sendRange(HttpExchange exchange, byte[] body, String spec) throws IOException {
        int dash = spec.indexOf('-');
        long start;
        long end;
        try {
            String a = spec.substring(0, Math.max(dash, 0)).trim();
            String b = dash < 0 ? "" : spec.substring(dash + 1).trim();
            if (dash < 0 || (a.isEmpty() && b.isEmpty())) {
                return send(exchange, STATUS_OK, body);
            }
            if (a.isEmpty()) {
                start = Math.max(0, body.length - Long.parseLong(b));
                end = body.length - 1;
            } else {
                start = Long.parseLong(a);
                end = b.isEmpty() ? body.length - 1 : Math.min(Long.parseLong(b), body.length - 1);
            }
        } catch (NumberFormatException e) {
            return send(exchange, STATUS_OK, body);
        }
        if (start >= body.length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            return send(exchange, STATUS_RANGE, new byte[0]);
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        byte[] part = java.util.Arrays.copyOfRange(body, (int) start, (int) end + 1);
        return send(exchange, STATUS_PARTIAL, part);
    }

    private static void drainRequest(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
                // discard
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // JSON reading (for the purchase data)

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    private static final class JsonReader {
        private final String mText;
        private int mPos;

        JsonReader(String text) {
            mText = text;
        }

        Object read() {
            Object value = value();
            skipSpace();
            if (mPos != mText.length()) {
                throw new IllegalArgumentException("trailing characters");
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (mPos >= mText.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            char c = mText.charAt(mPos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                mPos++;
                skipSpace();
                if (peek() == '}') {
                    mPos++;
                    return map;
                }
                while (true) {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                    if (peek() == ',') {
                        mPos++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                mPos++;
                skipSpace();
                if (peek() == ']') {
                    mPos++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    skipSpace();
                    if (peek() == ',') {
                        mPos++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (mText.startsWith("true", mPos)) {
                mPos += 4;
                return Boolean.TRUE;
            }
            if (mText.startsWith("false", mPos)) {
                mPos += 5;
                return Boolean.FALSE;
            }
            if (mText.startsWith("null", mPos)) {
                mPos += 4;
                return null;
            }
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            try {
                return Double.valueOf(mText.substring(start, mPos));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad value at " + start);
            }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (mPos >= mText.length()) {
                    throw new IllegalArgumentException("unterminated string");
                }
                char c = mText.charAt(mPos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (mPos >= mText.length()) {
                    throw new IllegalArgumentException("unterminated escape");
                }
                char e = mText.charAt(mPos++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        if (mPos + 4 > mText.length()) {
                            throw new IllegalArgumentException("bad unicode escape");
                        }
                        try {
                            out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw new IllegalArgumentException("bad unicode escape");
                        }
                        mPos += 4;
                        break;
                    default: out.append(e);
                }
            }
        }

        private char peek() {
            return mPos < mText.length() ? mText.charAt(mPos) : '\0';
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + mPos);
            }
            mPos++;
        }

        private void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }
    }
}
