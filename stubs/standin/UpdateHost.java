// Stand-in for the update download server: HTTPS for downloads.example on 127.0.0.1:443, serving the manifest file it is given.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateHost {
    private final HttpsServer server;

    private UpdateHost(HttpsServer server) { this.server = server; }

    /** Serves GET /downloads/manifest.json from the file as it is at each request; 404 while the file is missing. */
    public static UpdateHost start(Path manifest) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/updates.p12")) { keys.load(in, "standin".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(factory.getKeyManagers(), null, null);
        tls.createSSLEngine(); // set up now, before a test's security providers come first
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/downloads/manifest.json", exchange -> {
            byte[] body = Files.exists(manifest) ? Files.readAllBytes(manifest) : null;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        return new UpdateHost(server);
    }

    public void stop() { server.stop(0); }
}
