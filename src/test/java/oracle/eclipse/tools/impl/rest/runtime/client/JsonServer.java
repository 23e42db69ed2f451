/*
 * Runs a real json-server for one test class so HTTP tests have a live endpoint. beforeAll copies
 * db.json from the classpath into a temporary file, so each class starts from the same data and
 * the resource is never written. It then picks a free loopback port, starts node with output
 * appended to target/json-server.log, and polls GET cars until the answer is 200. Polling stops
 * after 30 seconds or when the process exits. address is set before node starts, and afterAll
 * stops the process that beforeAll started.
 */
package oracle.eclipse.tools.impl.rest.runtime.client;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts json-server from node_modules on a free loopback port with a fresh copy of db.json before
 * the tests of a class, and stops it after them.
 */
public final class JsonServer implements BeforeAllCallback, AfterAllCallback {

    private Process process;
    private String address;

    /**
     * The server's base address, ending with '/'.
     */
    public String address() {
        return address;
    }

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        Path db = Files.createTempFile("db", ".json");
        try (InputStream in = JsonServer.class.getResourceAsStream("/db.json")) {
            Files.copy(in, db, StandardCopyOption.REPLACE_EXISTING);
        }
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        int port;
        // Binding port 0 asks the system for a free loopback port, which is released when the
        // socket closes so node can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        address = "http://" + host + ':' + port + '/';
        process = new ProcessBuilder("node", "node_modules/json-server/lib/cli/bin.js", "--quiet", "--host", host, "--port",
                String.valueOf(port), db.toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/json-server.log"))).start();
        // The loop ends on the first 200, after 30 seconds, or as soon as the node process has
        // exited.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && process.isAlive();) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address + "cars").openConnection();
                // Any other status or a connection error means the server is not ready yet; the
                // loop waits 100 ms and tries again.
                if (connection.getResponseCode() == 200) {
                    return;
                }
            } catch (java.io.IOException e) {
                // not listening yet
            }
            Thread.sleep(100);
        }
        // Stops a process that is running but not answering, then fails the whole class with a
        // hint.
        afterAll(context);
        fail("json-server did not start: run 'npm ci' first, and see target/json-server.log");
    }

    @Override
    public void afterAll(ExtensionContext context) throws Exception {
        process.destroy();
        process.waitFor();
    }
}
