/*
 * Runs Backend's token and upload calls against an UploadServer that is started once for the class
 * on a free localhost port, keeps its files under target/stub and accepts at most 1000 bytes per
 * upload. The token helper builds a client-credentials request for app "app" and client "client".
 * The upload helper writes the given bytes to DIR/mapping.txt, fetches a fresh token from the same
 * hosts and posts the file as version 1.0. The tests expect a wrong secret or an oversized file to
 * make the call give null, and an unresolvable first host to be passed over.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.huawei.agconnect.https.Backend;
import com.huawei.agconnect.https.ClientTokenRequest;
import com.huawei.agconnect.https.UpLoadMappingRequest;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackendTest {

    /**
     * The server keeps its keystore and stored uploads here, and the upload helper writes
     * mapping.txt here as well.
     */
    private static final Path DIR = Paths.get("target", "stub");

    private static HttpsServer server;

    private static String host;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 takes a free port. "client"/"secret" must match what the token helper sends. The
        // 1000-byte limit lets the 32-byte and 10-byte uploads through and turns the 2000-byte one
        // away.
        server = UploadServer.start(0, DIR, "client", "secret", 1000);
        host = "localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static JsonObject token(String secret, String... hosts) {
        ClientTokenRequest request = new ClientTokenRequest();
        request.setHosts(Arrays.asList(hosts));
        request.setApp_id("app");
        request.setClient_id("client");
        request.setClient_secret(secret);
        return Backend.postJson(request, JsonObject.class);
    }

    private static JsonObject upload(byte[] content, String... hosts) throws Exception {
        File file = DIR.resolve("mapping.txt").toFile();
        Files.write(file.toPath(), content);
        UpLoadMappingRequest request = new UpLoadMappingRequest();
        request.setHosts(Arrays.asList(hosts));
        request.setAppid("app");
        request.setClientid("client");
        // Each upload fetches a new token first, so a failed token step throws a
        // NullPointerException here instead of returning null.
        request.setToken(token("secret", hosts).get("access_token").getAsString());
        request.setVersion("1.0");
        request.setFile(file);
        return Backend.postFile(request, JsonObject.class);
    }

    @Test
    void fetchesToken() {
        JsonObject token = token("secret", host);
        assertNotNull(token.get("access_token"));
    }

    @Test
    void uploadsMappingFile() throws Exception {
        // The content is ASCII, so it is 32 bytes in UTF-8: 12 for the first line and 20 for the
        // second.
        byte[] content = "a.b.C -> a:\n    void run() -> r\n".getBytes("UTF-8");
        JsonObject answer = upload(content, host);
        // The server echoes the type field as it was sent, so this checks that the request carried
        // type 1.
        assertEquals(1, answer.get("type").getAsInt());
        // The server reports Files.size of the stored file, which is 32 here.
        assertEquals(content.length, answer.get("size").getAsInt());
        // The server stores each upload as DIR/appid/version/fileName, which gives
        // target/stub/app/1.0/mapping.txt.
        assertArrayEquals(content, Files.readAllBytes(DIR.resolve("app/1.0/mapping.txt")));
    }

    @Test
    void wrongSecretGivesNull() {
        assertNull(token("wrong", host));
    }

    @Test
    void fileOverLimitGivesNull() throws Exception {
        // 2000 bytes exceeds the 1000-byte limit, so the server answers 413 and the call is
        // expected to give null.
        assertNull(upload(new byte[2000], host));
    }

    @Test
    void unresolvableHostFallsToNext() throws Exception {
        // Names under the .invalid top-level domain never resolve, so both calls only succeed if
        // the next host is tried.
        String[] hosts = {"agc.invalid", "https://" + host};
        assertNotNull(token("secret", hosts));
        // The server replies with the base name of the part's filename.
        assertEquals("mapping.txt", upload(new byte[10], hosts).get("fileName").getAsString());
    }
}
