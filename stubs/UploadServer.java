/*
 * Stand-in for the remote service, which can't be had here: a small HTTPS server on localhost that
 * issues client_credentials tokens and stores uploaded mapping files under DIR/appid/version/.
 * Run: java -cp CLASSPATH stubs/UploadServer.java PORT DIR CLIENT_ID CLIENT_SECRET [MAX_BYTES]
 * Its keystore, DIR/keystore.p12 (password changeit), is made on first start and is the client's
 * trust store too.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploadServer {

    private static final String KEYSTORE = "keystore.p12";

    private static final String PASSWORD = "changeit";

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private final Path dir;

    private final String clientId;

    private final String clientSecret;

    private final long maxBytes;

    private UploadServer(Path dir, String clientId, String clientSecret, long maxBytes) {
        this.dir = dir;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.maxBytes = maxBytes;
    }

    public static void main(String[] args) throws Exception {
        long maxBytes = args.length > 4 ? Long.parseLong(args[4]) : 10L * 1024 * 1024;
        HttpsServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3], maxBytes);
        System.out.println("listening on https://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the server on localhost; port 0 takes a free one.
     */
    public static HttpsServer start(int port, Path dir, String clientId, String clientSecret, long maxBytes)
            throws Exception {
        Files.createDirectories(dir);
        Path keystore = dir.resolve(KEYSTORE);
        if (!Files.exists(keystore)) {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", PASSWORD,
                    "-keypass", PASSWORD).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        UploadServer stub = new UploadServer(dir, clientId, clientSecret, maxBytes);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/agc/apigw/oauth2/v1/token", exchange -> stub.handle(exchange, true));
        server.createContext("/analytics/crash/management/upload_mapping/v2", exchange -> stub.handle(exchange, false));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange, boolean token) throws IOException {
        JsonObject answer = new JsonObject();
        int status;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            status = token ? token(exchange, body, answer) : upload(exchange, body, answer);
        } catch (RuntimeException e) {
            status = 400;
            answer.addProperty("error", "bad request: " + e.getMessage());
        }
        System.out.println(exchange.getRequestURI().getPath() + " " + status);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private int token(HttpExchange exchange, byte[] body, JsonObject answer) {
        JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (exchange.getRequestHeaders().getFirst("app_id") == null || !json.has("client_id")
                || !json.has("client_secret") || !json.has("grant_type")) {
            return error(answer, 400, "app_id header, client_id, client_secret and grant_type are needed");
        }
        if (!"client_credentials".equals(json.get("grant_type").getAsString())) {
            return error(answer, 400, "unsupported grant_type");
        }
        if (!clientId.equals(json.get("client_id").getAsString())
                || !clientSecret.equals(json.get("client_secret").getAsString())) {
            return error(answer, 401, "invalid client");
        }
        String accessToken = UUID.randomUUID().toString();
        tokens.add(accessToken);
        answer.addProperty("access_token", accessToken);
        // expires_in is only reported. The stub never removes an entry from tokens, so a token
        // here stays valid until the server stops, unlike an OAuth 2.0 access token, whose
        // lifetime this field states.
        answer.addProperty("expires_in", 3600);
        return 200;
    }

    private int upload(HttpExchange exchange, byte[] body, JsonObject answer) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return error(answer, 400, "multipart boundary is needed");
        }
        // ISO-8859-1 maps each byte to one char, so the file part keeps its bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        String fileContent = null;
        for (String part : text.split(Pattern.quote("--" + contentType.substring(at + 9)))) {
            int split = part.indexOf("\r\n\r\n");
            String headers = split < 0 ? "" : part.substring(0, split);
            Matcher name = NAME.matcher(headers);
            if (!name.find() || !part.endsWith("\r\n")) {
                continue;
            }
            String value = part.substring(split + 4, part.length() - 2);
            Matcher file = FILE_NAME.matcher(headers);
            if ("file".equals(name.group(1)) && file.find()) {
                fileName = Paths.get(file.group(1)).getFileName().toString();
                fileContent = value;
            } else {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String appid = fields.get("appid");
        String version = fields.get("version");
        if (fields.get("token") == null || appid == null || fields.get("clientid") == null || version == null
                || fileName == null) {
            return error(answer, 400, "token, appid, clientid, version and file are needed");
        }
        if (!tokens.contains(fields.get("token"))) {
            return error(answer, 401, "unknown token");
        }
        if (fileContent.length() > maxBytes) {
            return error(answer, 413, "file is larger than " + maxBytes + " bytes");
        }
        Path target = dir.resolve(appid).resolve(version).resolve(fileName);
        Files.createDirectories(target.getParent());
        Files.write(target, fileContent.getBytes(StandardCharsets.ISO_8859_1));
        answer.addProperty("appid", appid);
        answer.addProperty("version", version);
        answer.addProperty("type", fields.get("type"));
        answer.addProperty("fileName", fileName);
        answer.addProperty("size", Files.size(target));
        return 200;
    }

    private static int error(JsonObject answer, int status, String message) {
        answer.addProperty("error", message);
        return status;
    }
}
