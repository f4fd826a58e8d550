package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the banner-ad server SlideshowCache reads (not rebuilt), on loopback; the SADURL setting points
 * at its /slideshow. GET /slideshow?width=W&amp;port=P&amp;prod=Q answers the slide list
 * {@code <slideshow width height><slide game_id link src timestamp/>...</slideshow>}, banners W wide;
 * GET /img/N?w=W&amp;h=H a blank flat-colour PNG; any other path (the slides' and ads' links) a short text page.
 * By hand: java -cp target/classes unnamed.BannerServer [port]
 */
public final class BannerServer implements HttpHandler {
    static final int PORT = 18765;
    private static final int[] COLOURS = {0x3366CC, 0xCC6633};
    private final long timestamp = System.currentTimeMillis() / 1000;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new BannerServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("banner server on http://127.0.0.1:" + port + "/slideshow");
    }

    public void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        String type = "text/plain";
        int status = 200;
        byte[] body;
        try {
            if (path.equals("/slideshow")) {
                int w = Math.max(1, param(uri, "width", 240));
                int h = Math.max(1, w / 6);
                String base = "http://" + ex.getRequestHeaders().getFirst("Host");
                StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                xml.append("<slideshow width=\"").append(w).append("\" height=\"").append(h).append("\">\n");
                for (int i = 0; i < COLOURS.length; i++) {
                    xml.append("<slide game_id=\"").append(i + 1).append("\" link=\"").append(base).append("/game/").append(i + 1)
                            .append("\" src=\"").append(base).append("/img/").append(i).append("?w=").append(w).append("&amp;h=").append(h)
                            .append("\" timestamp=\"").append(timestamp).append("\"/>\n");
                }
                body = xml.append("</slideshow>\n").toString().getBytes("UTF-8");
                type = "text/xml";
            } else if (path.startsWith("/img/")) {
                BufferedImage img = new BufferedImage(param(uri, "w", 240), param(uri, "h", 40), BufferedImage.TYPE_INT_RGB);
                int colour = COLOURS[Integer.parseInt(path.substring(5)) % COLOURS.length];
                for (int y = 0; y < img.getHeight(); y++) {
                    for (int x = 0; x < img.getWidth(); x++) {
                        img.setRGB(x, y, colour);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                body = png.toByteArray();
                type = "image/png";
            } else {
                body = ("ad page " + path + "\n").getBytes("UTF-8");
            }
        } catch (Exception e) {
            status = 400;
            type = "text/plain";
            body = ("bad request: " + e + "\n").getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static int param(URI uri, String name, int def) {
        String q = uri.getQuery();
        if (q != null) {
            String[] pairs = q.split("&");
            for (int i = 0; i < pairs.length; i++) {
                if (pairs[i].startsWith(name + "=")) {
                    return Integer.parseInt(pairs[i].substring(name.length() + 1));
                }
            }
        }
        return def;
    }
}
