/*
 * Stand-in for the files server behind Api.POST_FILE (files-host.example/Api/Files/PostFile/),
 * which cannot be had here. It takes the POST of the JSON file model (Content, Name, Extension),
 * stores the file as <Name>.<Extension> in a folder of its own and answers with the model of the
 * file it stored, read back from that file. It speaks HTTPS as files-host.example, with a
 * certificate that keytool makes for each start (sslContext() trusts it). The app reaches it
 * through the JVM's HTTPS proxy setting (https.proxyHost, https.proxyPort) pointed at port():
 * each CONNECT there becomes a tunnel to the HTTPS server. Start: see README.md.
 */
package filesserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class FilesServer {

    /* The app's PostFileModel, as it travels */
    static class FileModel {
        String Content;
        String Name;
        String Extension;
    }

    private static final char[] PASSWORD = "files-host".toCharArray();

    private final Gson gson = new Gson();
    private final File folder;
    private final SSLContext sslContext;
    private final HttpsServer server;
    private final ServerSocket proxy;

    public FilesServer(int port, File folder) throws IOException, GeneralSecurityException, InterruptedException {
        this.folder = folder;
        folder.mkdirs();
        sslContext = sslContext(certificate());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/Api/Files/PostFile/", this::postFile);
        server.start();
        proxy = new ServerSocket(port, 0, server.getAddress().getAddress());
        new Thread(this::tunnel).start();
    }

    public int port() {
        return proxy.getLocalPort();
    }

    /** Holds the server's certificate and trusts it. */
    public SSLContext sslContext() {
        return sslContext;
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    private static File certificate() throws IOException, InterruptedException {
        File keyStore = File.createTempFile("files-host", ".p12");
        keyStore.delete();
        keyStore.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "files-host", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=files-host.example", "-ext", "SAN=dns:files-host.example",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        return keyStore;
    }

    private static SSLContext sslContext(File keyStore) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket app = proxy.accept();
                new Thread(() -> connect(app)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /* Answers the app's CONNECT, then passes the bytes both ways between it and the HTTPS server */
    private void connect(Socket app) {
        try (app; Socket files = new Socket(server.getAddress().getAddress(), server.getAddress().getPort())) {
            InputStream in = app.getInputStream();
            // the request ends with an empty line: four line-end bytes in a row
            for (int lineEnds = 0; lineEnds < 4; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                lineEnds = b == '\r' || b == '\n' ? lineEnds + 1 : 0;
            }
            app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(files.getOutputStream());
                    files.shutdownOutput();
                } catch (IOException e) {
                    // the tunnel is closed
                }
            });
            up.start();
            files.getInputStream().transferTo(app.getOutputStream());
            up.join();
        } catch (IOException | InterruptedException e) {
            // the tunnel is closed
        }
    }

    private void postFile(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        FileModel posted = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), FileModel.class);
        File file = new File(folder, posted.Name + "." + posted.Extension);
        Files.writeString(file.toPath(), posted.Content);

        FileModel stored = new FileModel();
        String fileName = file.getName();
        stored.Name = fileName.substring(0, fileName.lastIndexOf('.'));
        stored.Extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        stored.Content = Files.readString(file.toPath());
        byte[] body = gson.toJson(stored).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: the port and the folder to store in. */
    public static void main(String[] args) throws Exception {
        FilesServer server = new FilesServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("files server's HTTPS proxy on 127.0.0.1:" + server.port() + ", storing in " + args[1]);
    }
}
