package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BackendServerTest {
    private BackendServer server;
    private String api;

    @Before
    public void start() throws IOException {
        server = new BackendServer(new File("stubs/backend/data"),
                Files.createTempDirectory("uploads").toFile(), "sample@example.com", "sample-api-key");
        api = server.start(0) + "/api/v1/";
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void signInIssuesTokensOnlyForTheConfiguredCredentialsAndDataNeedsAnUnexpiredOne() throws IOException {
        assertEquals(401, signIn("sample-api-key-wrong").getResponseCode());
        assertEquals(401, buildings(null).getResponseCode());

        String token = token();
        HttpURLConnection buildings = buildings(token);
        assertEquals(200, buildings.getResponseCode());
        assertTrue(new String(buildings.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("\"name\": \"Main Building\""));

        server.tokenLifetimeSeconds = 0;
        assertEquals(401, buildings(token()).getResponseCode());
    }

    private HttpURLConnection signIn(String apiKey) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(api + "auth/token.json").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-API-EMAIL", "sample@example.com");
        connection.setRequestProperty("X-API-KEY", apiKey);
        return connection;
    }

    private String token() throws IOException {
        String body = new String(signIn("sample-api-key").getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return body.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
    }

    private HttpURLConnection buildings(String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(api + "buildings.json").openConnection();
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }
}
