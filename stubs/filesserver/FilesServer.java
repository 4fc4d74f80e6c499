/*
 * Stand-in for the files server behind Api.POST_FILE (files-host.example/Api/Files/PostFile/),
 * which cannot be had here. It takes the POST of the JSON file model (Content, Name, Extension),
 * stores the file as <Name>.<Extension> in a folder of its own and answers with the model of the
 * file it stored, read back from that file. The app reaches it through the JVM's HTTP proxy
 * setting (http.proxyHost, http.proxyPort) pointed at it; the absolute URL is the request line.
 * Start: see README.md.
 */
package filesserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FilesServer {

    /* The app's PostFileModel, as it travels */
    static class FileModel {
        String Content;
        String Name;
        String Extension;
    }

    private final Gson gson = new Gson();
    private final File folder;
    private final HttpServer server;

    public FilesServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Api/Files/PostFile/", this::postFile);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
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
    public static void main(String[] args) throws IOException {
        FilesServer server = new FilesServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("files server on 127.0.0.1:" + server.port() + ", storing in " + args[1]);
    }
}
