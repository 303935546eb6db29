import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's image server, which can't be reached from here: serves the files of one
 * folder over HTTP at /fdnet/res/fd_img/<name>, on loopback, and answers 404 for a name it doesn't
 * have. Run as: java ImageServer <port> <folder>
 */
public class ImageServer {
    private static final String PATH = "/fdnet/res/fd_img/";

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File image = new File(folder, exchange.getRequestURI().getPath().substring(PATH.length()));
                if (image.isFile()) {
                    byte[] body = Files.readAllBytes(image.toPath());
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
