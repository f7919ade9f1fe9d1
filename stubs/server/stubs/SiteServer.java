/*
 * Stand-in for the servers the app downloads from, for the tests only: the school's web site
 * (plain http behind HTTP Basic authentication) and the public calendar feeds (https). Not the real
 * servers: see README.md, "stubs/".
 *
 * It serves the files of a folder, root/<host>/<path> (a %40 in the path is an @ in the file's
 * name), answers 404 for a missing file and sends Last-Modified from the file's time (none for a
 * file whose time is 0, unknown). A request
 * over plain http needs the username and password it was given, else it answers 401. It listens on
 * the loopback only and is reached through the JVM's proxy settings, which start() sets: the app's
 * URLs stay as they are. For https it answers CONNECT and then speaks TLS with a certificate that
 * start() makes for the hosts (root's folders), and which the JVM's https connections then trust.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SiteServer {
    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();

    private final File root;
    private final String credentials;
    private ServerSocket serverSocket;
    private SSLContext serverTls;

    public SiteServer(File root, String username, String password) {
        this.root = root;
        this.credentials = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Makes the certificate, starts listening and points the JVM's http and https at this server. */
    public SiteServer start() throws Exception {
        KeyStore keys = makeCertificate();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        serverTls = SSLContext.getInstance("TLS");
        serverTls.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());

        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String port = String.valueOf(serverSocket.getLocalPort());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", serverSocket.getInetAddress().getHostAddress());
            System.setProperty(scheme + ".proxyPort", port);
        }
        Thread acceptor = new Thread(this::acceptLoop, "site-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** A key pair and a self-signed certificate, made with the JDK's keytool, for root's hosts. */
    private KeyStore makeCertificate() throws Exception {
        StringBuilder names = new StringBuilder("dns:localhost");
        for (File host : root.listFiles(File::isDirectory)) {
            names.append(",dns:").append(host.getName());
        }
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "site", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=stand-in", "-ext", "SAN=" + names,
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD);
        }
        store.delete();
        return keys;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> handle(socket), "site-stand-in-request");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket plain = socket) {
            plain.setSoTimeout(10000);
            List<String> request = readHead(plain.getInputStream());
            String[] requestLine = request.get(0).split(" ");
            if (requestLine[0].equals("CONNECT")) {
                String host = requestLine[1].substring(0, requestLine[1].lastIndexOf(':'));
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                try (SSLSocket tls = (SSLSocket) serverTls.getSocketFactory()
                        .createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), false)) {
                    tls.setUseClientMode(false);
                    List<String> inner = readHead(tls.getInputStream());
                    serve(host, new URI(inner.get(0).split(" ")[1]).getPath(), tls.getOutputStream());
                }
            } else {
                URI uri = new URI(requestLine[1]);
                if (!request.contains("Authorization: " + credentials)) {
                    respond(plain.getOutputStream(), "401 Unauthorized",
                            "WWW-Authenticate: Basic realm=\"stand-in\"\r\n", null, new byte[0]);
                } else {
                    serve(uri.getHost(), uri.getPath(), plain.getOutputStream());
                }
            }
        } catch (Exception e) {
            // the client went away or sent something unreadable: this connection ends
        }
    }

    private void serve(String host, String path, OutputStream out) throws IOException {
        File file = new File(new File(root, host), path);
        if (!file.isFile()) {
            respond(out, "404 Not Found", "", null, new byte[0]);
        } else {
            respond(out, "200 OK", "", file.lastModified() == 0 ? null : new Date(file.lastModified()),
                    Files.readAllBytes(file.toPath()));
        }
    }

    private static void respond(OutputStream out, String status, String headers, Date modified, byte[] body)
            throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n").append(headers);
        if (modified != null) {
            SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            head.append("Last-Modified: ").append(httpDate.format(modified)).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** The request line and the header lines, up to the empty line. */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                String text = line.toString(StandardCharsets.ISO_8859_1).trim();
                if (text.isEmpty()) {
                    break;
                }
                lines.add(text);
                line.reset();
            } else {
                line.write(b);
            }
        }
        if (lines.isEmpty()) {
            throw new IOException("no request");
        }
        return lines;
    }
}
