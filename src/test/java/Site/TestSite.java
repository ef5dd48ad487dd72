package Site;

import Common.CPrefs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;

import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.SocketConnection;

// The program as Bamboo_2 joins it: SiteWorker on a free port, over a temporary base folder.
// Each test class runs in a JVM of its own (pom.xml), so each has its own base folder and database.
public class TestSite {
    public static final Path BASE;
    static int port;

    static {
        try {
            // Made once per JVM, so every test class gets a fresh base folder and database.
            BASE = Files.createTempDirectory("bamboo");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Set on first use of TestSite, so anything reading bamboo.home afterwards sees the
        // temporary folder.
        System.setProperty("bamboo.home", BASE.toString());
    }

    // starts the site over a database already at version 3.5.0 (a first start is LicenceAndDatabaseTest's)
    public static void start() throws IOException {
        // A nonzero port means the site is already up, so a second call, or one after
        // LicenceAndDatabaseTest set the port, does nothing.
        if (port == 0) {
            // Marks the database as current so no first-start update runs.
            setting("dbversion", "3.5.0");
            // Port 0 lets the system choose; the bound port is read back.
            InetSocketAddress address = (InetSocketAddress) new SocketConnection(new ContainerSocketProcessor(new SiteWorker()))
                    .connect(new InetSocketAddress("127.0.0.1", 0));
            port = address.getPort();
        }
    }

    public static Path write(String relative, String content) throws IOException {
        Path file = BASE.resolve(relative);
        // Parent folders are created as needed, and an existing file is overwritten.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    // a price as the pages show it, in the currency of the machine's locale
    public static String money(double value) {
        // Uses the default locale, as the pages do, so the comparison holds on any machine.
        return NumberFormat.getCurrencyInstance().format(value);
    }

    public static void setting(String key, String value) {
        CPrefs.setStringPref(key, value);
    }

    public static HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (headers.length > 0) {
            // Headers come as name, value pairs.
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    // a multipart form, as the registration form posts it; fields: name, value, name, value, ...
    public static HttpResponse<String> post(String path, String... fields) throws Exception {
        String body = "";
        for (int i = 0; i < fields.length; i += 2) {
            // Fields come in pairs, so an odd count throws.
            body += "--BOUNDARY\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n";
        }
        // The closing delimiter ends the form.
        body += "--BOUNDARY--\r\n";
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "multipart/form-data; boundary=BOUNDARY")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
