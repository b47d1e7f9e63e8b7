// Stand-in for the art-filter server NeuralActivity posts photos to (plain JDK, runs on this machine, over
// HTTPS with the self-signed key of art-filter.p12 beside this file, password "standin", for 127.0.0.1; the
// build's JVMs trust it as their trust store):
// POST /{session}/{style}/{app} with a photo (kept as the session's last photo) or "nopic" (use that photo)
// answers a JPEG computed from the photo and the style number: each channel posterised to 2..6 levels and
// mixed half and half with a tint taken from the number. "nopic" before any photo: a text body.
// 404 for any other path or method, 403 for another app than the art filter.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ArtFilterServer {
    static final String APP = "com.lyrebirdstudio.art_filter";
    private static final Pattern STYLE = Pattern.compile("style(\\d+)");
    private static final Map<String, BufferedImage> photos = new ConcurrentHashMap<>();
    static final String KEY_STORE = "stubs/standin/server/art-filter.p12";
    private static HttpsServer server;

    // Starts on 127.0.0.1 (port 0: a free one) and returns the bound port
    public static synchronized int start(int port) throws IOException {
        server = create(port, ArtFilterServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    // An HTTPS server on 127.0.0.1 with the key of KEY_STORE, handler on "/", not started; run from the project's
    // root. One exchange a connection: the JDK's HTTPS server can miss a request sent on a kept-alive connection.
    public static HttpsServer create(int port, HttpHandler handler) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Connection", "close");
            handler.handle(exchange);
        });
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "standin".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "standin".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return https;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        photos.clear();
    }

    // Writes NeuralActivity's config.inf ("host,port,seconds") into its artconfig folder
    public static void writeConfig(File artconfigDir, int port, int seconds) throws IOException {
        artconfigDir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(artconfigDir, "config.inf"))) {
            writer.write("127.0.0.1," + port + "," + seconds + "\n");
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Matcher style = STYLE.matcher(parts.length == 4 ? parts[2] : "");
        if (!"POST".equals(exchange.getRequestMethod()) || parts[1].isEmpty() || !style.matches()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!APP.equals(parts[3])) {
            send(exchange, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(body));
        if (photo != null) {
            photos.put(parts[1], photo);
        } else {
            photo = photos.get(parts[1]);
        }
        if (photo == null) {
            send(exchange, 200, "text/plain", "no photo for this session".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(applyStyle(photo, Integer.parseInt(style.group(1))), "jpg", jpeg);
        send(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    static BufferedImage applyStyle(BufferedImage photo, int number) {
        int step = 255 / (1 + number % 5);
        int[] tint = {number * 53 % 256, number * 97 % 256, number * 151 % 256};
        BufferedImage result = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < photo.getHeight(); y++) {
            for (int x = 0; x < photo.getWidth(); x++) {
                int rgb = photo.getRGB(x, y);
                int out = 0;
                for (int c = 0; c < 3; c++) {
                    int value = (rgb >> (16 - 8 * c)) & 0xff;
                    int level = Math.round(value / (float) step) * step;
                    out |= ((level + tint[c]) / 2) << (16 - 8 * c);
                }
                result.setRGB(x, y, out);
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    // java standin.server.ArtFilterServer [port]
    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("ArtFilterServer listening on 127.0.0.1:" + port);
    }
}
