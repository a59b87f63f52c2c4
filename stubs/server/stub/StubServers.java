// Starts the stand-ins for the app's servers: HTTPS on 127.0.0.1:443 (updates.example -> UpdateServer,
// map tile hosts -> TileServer) and HTTPS/WebSocket on 127.0.0.1:4000 (locus.app.example -> GroupServer).
package stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StubServers {
    public final MockWebServer https = new MockWebServer();
    public final MockWebServer group = new MockWebServer();
    public final UpdateServer updateServer;
    public final TileServer tileServer = new TileServer();
    public final GroupServer groupServer = new GroupServer();

    private StubServers(File updateFolder) {
        updateServer = new UpdateServer(updateFolder);
    }

    /** Starts both servers; the update server serves the files of updateFolder. */
    public static StubServers start(File updateFolder) {
        StubServers servers = new StubServers(updateFolder);
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            SSLSocketFactory sslSocketFactory = sslSocketFactory();
            servers.https.useHttps(sslSocketFactory, false);
            servers.https.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                    // HTTP/1.1 sends "Host"; HTTP/2 (which TLS clients negotiate here) sends ":authority".
                    String host = request.getHeader("Host");
                    if (host == null) host = request.getHeader(":authority");
                    // Every host other than updates.example, known or not, is answered by the tile
                    // server, whereas each real host is its own server.
                    if (host != null && host.startsWith("updates.example")) {
                        return servers.updateServer.dispatch(request);
                    }
                    return servers.tileServer.dispatch(request);
                }
            });
            servers.https.start(loopback, 443);
            servers.group.useHttps(sslSocketFactory, false);
            servers.group.setDispatcher(servers.groupServer);
            servers.group.start(loopback, 4000);
        } catch (IOException e) {
            servers.shutdown();
            throw new UncheckedIOException(e);
        }
        return servers;
    }

    /** Stops both servers. */
    public void shutdown() {
        groupServer.closeAll();
        try {
            https.shutdown();
        } catch (IOException | RuntimeException ignored) {
        }
        try {
            group.shutdown();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /** The key pair of the stub key store (the tests' trust store, target/stub.p12 by default). */
    private static SSLSocketFactory sslSocketFactory() throws IOException {
        String path = System.getProperty("javax.net.ssl.trustStore", "target/stub.p12");
        String password = System.getProperty("stub.password",
                System.getProperty("javax.net.ssl.trustStorePassword", ""));
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load key store " + path, e);
        }
    }
}
