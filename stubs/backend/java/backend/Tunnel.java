// Stand-in backend: a replacement for the app's real servers ("mapi" content, "bapi" parking/account),
// for runs and tests here. This file: the HTTPS proxy through which the app's fixed Google directions
// address reaches the stand-in.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A proxy on 127.0.0.1 that answers "CONNECT maps.googleapis.com:443", ends TLS with a certificate
 * made for that host when the JVM first starts a backend (JDK keytool), and hands the decrypted
 * requests on to the stand-in's own HTTP port. It sets this JVM's https.proxyHost/https.proxyPort
 * to itself and javax.net.ssl.trustStore to the certificate's store, so the app's https request
 * arrives here with no change to its code. Other hosts are refused.
 */
final class Tunnel {
    static final String HOST = "maps.googleapis.com";
    private static final String PASSWORD = "standin";
    private static SSLContext tls;

    private final ServerSocket server;

    Tunnel(int target) throws IOException {
        SSLContext context = context();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.getLocalPort()));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    daemon(() -> serve(client, context, target));
                } catch (IOException closed) { return; }
            }
        });
    }

    void stop() {
        try { server.close(); } catch (IOException ignored) { }
    }

    /** The certificate and its store, made once per JVM before any https request reads the trust store. */
    private static synchronized SSLContext context() throws IOException {
        if (tls != null) return tls;
        try {
            // Each Robolectric sandbox loads this class anew; the JVM's trust store is read once, so all reuse one store.
            String made = System.getProperty("backend.routeStore");
            File store = made != null ? new File(made) : File.createTempFile("standin-route", ".p12");
            if (made == null) {
                store.delete();
                store.deleteOnExit();
                String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048",
                        "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "30", "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                        .redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
                System.setProperty("backend.routeStore", store.getPath());
            }

            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) { keys.load(in, PASSWORD.toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);

            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            return tls = context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot make the route certificate", e);
        }
    }

    private static void serve(Socket client, SSLContext context, int target) {
        try (client) {
            InputStream in = client.getInputStream();
            String request = line(in);
            while (!line(in).isEmpty()) { }
            OutputStream out = client.getOutputStream();
            if (!request.startsWith("CONNECT " + HOST + ":443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLSocket secure = (SSLSocket) context.getSocketFactory().createSocket(client, null, client.getPort(), true);
            secure.setUseClientMode(false);
            try (secure; Socket plain = new Socket(InetAddress.getLoopbackAddress(), target)) {
                Thread up = daemon(() -> pipe(secure, plain));
                pipe(plain, secure);
                up.join();
            }
        } catch (IOException | InterruptedException ignored) { }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException | UnsupportedOperationException ignored) {
            try { to.close(); } catch (IOException alsoIgnored) { }
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("Connection closed");
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.US_ASCII);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "backend-tunnel");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
