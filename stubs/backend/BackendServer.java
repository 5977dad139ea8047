// Stands in for the SDK's backend server: a small HTTP server on 127.0.0.1 that answers every
// endpoint of es.zaltaren.sdk.internal.PoiCacheConfig from a data folder (see data/README.md),
// signs in the one email and API key it is given with a JWT, and keeps what the SDK uploads in an
// uploads folder, where a later GET of the same path finds it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BackendServer {
    private static final String API = "/api/v1/";
    private static final Pattern BUILDING_RESOURCE =
            Pattern.compile("buildings/([^/]*)/(building_info\\.json|geofences\\.json|model\\.zip)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
    private static final Pattern EXPIRY = Pattern.compile("\"exp\":(\\d+)");

    private final File data, uploads;
    private final String email, apiKey;
    private final Properties organization = new Properties();
    private final byte[] secret = new byte[32];
    private final Set<String> loggedOut = ConcurrentHashMap.newKeySet();
    /** Seconds an issued access token stays valid. */
    public long tokenLifetimeSeconds = 3600;
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer(File data, File uploads, String email, String apiKey) throws IOException {
        this.data = data;
        this.uploads = uploads;
        this.email = email;
        this.apiKey = apiKey;
        new SecureRandom().nextBytes(secret);
        try (Reader reader = new FileReader(new File(data, "organization.properties"))) {
            organization.load(reader);
        }
    }

    /** Listens on 127.0.0.1 at port (0 takes a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(API) || path.contains("..")) {
                throw new FileNotFoundException(path);
            }
            String resource = path.substring(API.length());
            String method = exchange.getRequestMethod();
            if (resource.equals("auth/token.json")) {
                issueToken(exchange);
                return;
            }
            String token = validToken(exchange);
            if (token == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer");
                send(exchange, 401, "{\"error\":\"Invalid or expired access token\"}");
            } else if (resource.equals("auth/logout.json")) {
                loggedOut.add(token);
                send(exchange, 200, "{}");
            } else if (method.equals("GET")) {
                get(exchange, resource);
            } else if (method.equals("PUT") || method.equals("PATCH")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                write(new File(uploads, resource), body, false);
                send(exchange, 200, new String(body, StandardCharsets.UTF_8));
            } else if (method.equals("POST")) {
                if (store(exchange, new File(uploads, resource))) {
                    send(exchange, 200, "{}");
                } else {
                    send(exchange, 422, "{\"error\":\"Empty attachment\"}");
                }
            } else {
                send(exchange, 405, "{\"error\":\"Method not allowed\"}");
            }
        } catch (FileNotFoundException e) {
            send(exchange, 404, "{\"error\":\"Not found\"}");
        } catch (RuntimeException | GeneralSecurityException e) {
            send(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        } finally {
            exchange.close();
        }
    }

    /** POST with X-API-EMAIL and X-API-KEY, or basic auth of email:key; answers {"access_token": JWT}. */
    private void issueToken(HttpExchange exchange) throws IOException, GeneralSecurityException {
        String user = exchange.getRequestHeaders().getFirst("X-API-EMAIL");
        String key = exchange.getRequestHeaders().getFirst("X-API-KEY");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            user = pair[0];
            key = pair.length > 1 ? pair[1] : null;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "{\"error\":\"Method not allowed\"}");
        } else if (!email.equals(user) || !apiKey.equals(key)) {
            send(exchange, 401, "{\"error\":\"Invalid credentials\"}");
        } else {
            long now = System.currentTimeMillis() / 1000;
            String claims = String.format(
                    "{\"sub\":\"%s\",\"email\":\"%s\",\"organization_uuid\":\"%s\",\"iat\":%d,\"exp\":%d}",
                    organization.getProperty("user_uuid"), email,
                    organization.getProperty("organization_uuid"), now, now + tokenLifetimeSeconds);
            String unsigned = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + base64Url(claims.getBytes(StandardCharsets.UTF_8));
            send(exchange, 200, "{\"access_token\":\"" + unsigned + "." + sign(unsigned) + "\"}");
        }
    }

    /** The Bearer token when it is one this server signed, unexpired and not logged out; else null. */
    private String validToken(HttpExchange exchange) throws GeneralSecurityException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String token = authorization.substring(7).trim();
        String[] parts = token.split("\\.");
        if (parts.length != 3 || loggedOut.contains(token) || !MessageDigest.isEqual(
                sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        Matcher expiry = EXPIRY.matcher(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return expiry.find() && Long.parseLong(expiry.group(1)) > System.currentTimeMillis() / 1000 ? token : null;
    }

    private void get(HttpExchange exchange, String resource) throws IOException {
        Matcher building = BUILDING_RESOURCE.matcher(resource);
        if (resource.equals("buildings.json")) {
            StringJoiner buildings = new StringJoiner(",", "[", "]");
            String[] ids = new File(data, "buildings").list();
            Arrays.sort(ids);
            for (String id : ids) {
                // Each building carries its positioning model, as the full building info does
                String json = text("buildings/" + id + "/building.json").trim();
                buildings.add(json.substring(0, json.length() - 1) + ",\"model\":" + text("buildings/" + id + "/model.json") + "}");
            }
            send(exchange, 200, buildings.toString());
        } else if (!building.matches()) {
            sendFile(exchange, resource);
        } else if (building.group(2).equals("building_info.json")) {
            // view=compact leaves out the positioning model, which only the full view carries
            String id = building.group(1);
            String info = "{\"building\":" + text("buildings/" + id + "/building.json");
            if (!("&" + exchange.getRequestURI().getQuery() + "&").contains("&view=compact&")) {
                info += ",\"model\":" + text("buildings/" + id + "/model.json");
            }
            send(exchange, 200, info + "}");
        } else if (building.group(2).equals("geofences.json")) {
            // One building id, or the building selector's ids joined by commas
            StringJoiner geofences = new StringJoiner(",", "{\"data\":[", "]}");
            for (String id : building.group(1).split(",")) {
                String file = "buildings/" + id + "/geofences.json";
                String list = id.isEmpty() || !new File(data, file).isFile() ? "[]" : text(file).trim();
                list = list.substring(1, list.length() - 1).trim();
                if (!list.isEmpty()) {
                    geofences.add(list);
                }
            }
            send(exchange, 200, geofences.toString());
        } else {
            File[] files = new File(data, "buildings/" + building.group(1) + "/model").listFiles();
            if (files == null) {
                throw new FileNotFoundException(resource);
            }
            Arrays.sort(files);
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (File file : files) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    out.write(Files.readAllBytes(file.toPath()));
                }
            }
            send(exchange, 200, "application/zip", zip.toByteArray());
        }
    }

    /** What was uploaded to the path if anything, else the data file; 304 when not modified since. */
    private void sendFile(HttpExchange exchange, String resource) throws IOException {
        File file = find(resource);
        long modified = file.lastModified() / 1000;
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && modified <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()) {
            send(exchange, 304, null, null);
            return;
        }
        exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(modified), ZoneOffset.UTC)));
        if (resource.endsWith(".json")) {
            send(exchange, 200, withBaseUrl(Files.readAllBytes(file.toPath())));
        } else {
            send(exchange, 200, resource.endsWith(".png") ? "image/png" : "application/octet-stream",
                    Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * Multipart parts go to files named after them in the folder; any other body is appended as a
     * line. False, and nothing stored, when an attached file is empty: the server can't process it.
     */
    private boolean store(HttpExchange exchange, File target) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type == null || !type.startsWith("multipart/form-data")) {
            write(target, (new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8), true);
            return true;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<File, byte[]> parts = new LinkedHashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (name.find()) {
                String fileName = name.group(3) != null ? name.group(3) : name.group(1);
                byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (name.group(3) != null && content.length == 0) {
                    return false;
                }
                parts.put(new File(target, new File(fileName).getName()), content);
            }
        }
        for (Map.Entry<File, byte[]> part : parts.entrySet()) {
            write(part.getKey(), part.getValue(), false);
        }
        return true;
    }

    private static void write(File file, byte[] bytes, boolean append) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    }

    /** The uploads folder's copy of the resource if there is one, else the data folder's. */
    private File find(String resource) throws FileNotFoundException {
        File file = new File(uploads, resource);
        if (!file.isFile()) {
            file = new File(data, resource);
        }
        if (!file.isFile()) {
            throw new FileNotFoundException(resource);
        }
        return file;
    }

    private String text(String resource) throws IOException {
        return withBaseUrl(Files.readAllBytes(find(resource).toPath()));
    }

    private String withBaseUrl(byte[] json) {
        return new String(json, StandardCharsets.UTF_8).replace("${BASE_URL}", baseUrl());
    }

    private String sign(String unsigned) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return base64Url(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().add("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    /** Arguments: data folder, port (0 = a free one), email, API key, and optionally the uploads folder. */
    public static void main(String[] args) throws IOException {
        File uploads = args.length > 4 ? new File(args[4]) : Files.createTempDirectory("backend-uploads").toFile();
        BackendServer server = new BackendServer(new File(args[0]), uploads, args[2], args[3]);
        System.out.println("Backend stand-in listening at " + server.start(Integer.parseInt(args[1]))
                + " (data " + args[0] + ", uploads " + uploads + ")");
        System.out.println("Sample credentials: email " + args[2] + ", API key " + args[3]);
    }
}
