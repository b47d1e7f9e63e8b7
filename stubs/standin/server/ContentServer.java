// Stand-in for the app's content server (sticker json and images, PIP frames, the app list): a
// static file server mapping GET /content/<path> to the file <root>/<path>.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {
    private static final String PREFIX = "/content/";

    // Starts the server on 127.0.0.1:port; does nothing when the port is already bound.
    // Its threads are daemons, so it stops with the program that started it.
    public static void start(int port, File root) {
        final HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            return;
        }
        final File base = root.getAbsoluteFile();
        server.createContext(PREFIX, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(base, exchange.getRequestURI().getPath().substring(PREFIX.length()));
                boolean inRoot = file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
                if (!"GET".equals(exchange.getRequestMethod()) || !inRoot || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        // The dispatcher thread takes its daemon flag from the thread that starts it
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".jpg")) {
            return "image/jpeg";
        }
        return "application/json";
    }

    // Usage: ContentServer <port> [root folder, default stubs/content]; serves until stopped
    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(args[0]);
        start(port, new File(args.length > 1 ? args[1] : "stubs/content"));
        System.out.println("Content stand-in on http://127.0.0.1:" + port + PREFIX);
        Thread.currentThread().join();
    }
}
