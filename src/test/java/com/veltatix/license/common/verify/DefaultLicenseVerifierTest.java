/*
 * Boots ExampleApplication with MockMvc while no license is present and checks how the verifier
 * behaves. Before the context starts, startLicenseServer launches stubs/LicenseServer.java as a
 * separate process on a free port, collects its output lines in licenseRequests, and points
 * license.licenseUrl at that server and license.licensePath at a file in a new temporary
 * directory. The server answers every request with 403, so each test expects the verifier to stay
 * unlicensed; the last one serves a file of its own to test saveUrlAs.
 */
package com.veltatix.license.common.verify;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.sun.net.httpserver.HttpServer;
import com.veltatix.license.common.base.ErrorEnum;
import com.veltatix.license.example.ExampleApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs the verifier in the example host against the licence server stand-in, unlicensed.
 */
@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class DefaultLicenseVerifierTest {

    private static Process licenseServer;
    private static final List<String> licenseRequests = new CopyOnWriteArrayList<>();
    private static Path licensePath;

    @Autowired
    private DefaultLicenseVerifier verifier;

    @Autowired
    private MockMvc mockMvc;

    @DynamicPropertySource
    static void startLicenseServer(DynamicPropertyRegistry registry) throws Exception {
        int port;
        // Binding port 0 gets a free port from the OS; the socket is closed right away so the
        // server process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The same JDK's java launcher runs the single source file directly; the relative path
        // resolves against the working directory.
        licenseServer = new ProcessBuilder(java, "stubs/LicenseServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(licenseServer.getInputStream()));
        // Blocks until the server prints its listening line, so the port is bound before the
        // context asks it for a license.
        output.readLine();
        // Later lines are the logged request queries; the daemon reader never holds up JVM exit,
        // and the copy-on-write list lets the test thread read while it appends.
        Thread reader = new Thread(() -> output.lines().forEach(licenseRequests::add));
        reader.setDaemon(true);
        reader.start();
        licensePath = Files.createTempDirectory("license").resolve("license.lic");
        registry.add("license.licenseUrl", () -> "http://localhost:" + port + "/license");
        registry.add("license.licensePath", licensePath::toString);
    }

    @AfterAll
    static void stopLicenseServer() {
        licenseServer.destroy();
    }

    @Test
    void startUpAsksTheLicenseServerAndStaysUnlicensed() throws Exception {
        // Waits at most 50 × 100 ms = 5 s for a request line.
        for (int i = 0; i < 50 && licenseRequests.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The line must carry the query with cpuSerial and an ipAddress parameter after the first
        // one.
        assertTrue(licenseRequests.stream().anyMatch(line -> line.contains("cpuSerial=") && line.contains("&ipAddress=")));
        assertNull(verifier.getLicenseContent());
        assertNull(verifier.getLicenseParam());
        assertNull(verifier.getCustomLicenseContent());
        assertFalse(verifier.errorMsg.isEmpty());
    }

    @Test
    void requestsAreTurnedAwayWhileUnlicensed() throws Exception {
        mockMvc.perform(get("/"))
                .andExpect(jsonPath("$.code").value(ErrorEnum.LICENSE_VERIFY_FAIL.getCode()))
                .andExpect(jsonPath("$.message").value(ErrorEnum.LICENSE_VERIFY_FAIL.getMessage()));
    }

    @Test
    void scheduledCheckInstallsAgainAndFailsOnAFileHoldingNoLicense() throws Exception {
        // A missing file and a file of text that is no license are expected to fail with different
        // messages, showing the second run read the new file.
        Files.deleteIfExists(licensePath);
        verifier.sheduleVerifyLicense();
        String missingFileMsg = verifier.errorMsg;
        Files.write(licensePath, "no licence".getBytes(StandardCharsets.UTF_8));
        verifier.sheduleVerifyLicense();
        assertNull(verifier.getLicenseContent());
        assertNotEquals(missingFileMsg, verifier.errorMsg);
    }

    @Test
    void resetInstallsAgainAndStaysUnlicensed() {
        // reSet reports true even though no license gets installed.
        assertTrue(verifier.reSet());
        assertNull(verifier.getLicenseContent());
    }

    @Test
    void saveUrlAsWritesTheServedFileToLicensePath() throws Exception {
        byte[] served = "served licence bytes".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            verifier.saveUrlAs("http://localhost:" + server.getAddress().getPort() + "/license.lic");
        } finally {
            server.stop(0);
        }
        // The file at licensePath must hold exactly the served bytes.
        assertArrayEquals(served, Files.readAllBytes(licensePath));
    }
}
