/*
 * Stand-in for the game's server, which is not rebuilt: a small HTTP server on the JDK alone that
 * keeps a World in memory and answers each function that the app calls in the XML its parsers
 * read. It also serves placeholder PNGs for the images that its string tables name, and plain
 * pages for the addresses that getWebURL and getBankURL hand out.
 *
 * Start: java -cp target/classes gameserver.GameServer [port]   (port 6080 by default)
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class GameServer {

    public static final int DEFAULT_PORT = 6080;

    /**
     * One function of the server: the XML answer to a request.
     */
    public interface Function {
        String answer(Request request) throws Failure;
    }

    /**
     * A failure that the app shows: it is answered as error with the user_message first.
     */
    public static class Failure extends Exception {
        public Failure(String userMessage) {
            super(userMessage);
        }
    }

    /**
     * The parameters of one request, and the address the app reached this server at.
     */
    public static class Request {
        public final Map<String, String> params;
        public final String base;

        Request(Map<String, String> params, String base) {
            this.params = params;
            this.base = base;
        }

        /**
         * The parameter's value, or "" when the request has none.
         */
        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public int getInt(String name, int otherwise) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        public double getDouble(String name) throws Failure {
            try {
                return Double.parseDouble(get(name).trim());
            } catch (NumberFormatException e) {
                throw new Failure("Invalid value for " + name);
            }
        }
    }

    /**
     * Hands a push with its data to the push service for a device's registration.
     */
    public interface Pusher {
        void push(String registrationId, Map<String, String> data);
    }

    public final World world;
    /**
     * Joined by whoever starts this server next to the app; standing alone it has none and pushes
     * nothing.
     */
    public Pusher pusher;
    private final Map<String, Function> functions = new HashMap<String, Function>();
    private HttpServer http;

    public GameServer(World world) {
        this.world = world;
        AccountFunctions.register(this);
        StorageFunctions.register(this);
        AuctionFunctions.register(this);
        ConstructionFunctions.register(this);
        SettingsFunctions.register(this);
    }

    public void register(String name, Function function) {
        functions.put(name, function);
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // The app's requests name no port, since it knows the port already: the addresses
            // handed out name it.
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String base = "http://" + host + ":" + exchange.getLocalAddress().getPort();
            if (path.startsWith("/img/")) {
                send(exchange, "image/png", placeholderPng(path));
            } else if (path.startsWith("/web/")) {
                String page = path.substring("/web/".length());
                send(exchange, "text/html", ("<html><head><title>" + page + "</title></head><body><h1>" + escape(page.replace('_', ' '))
                        + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                Function function = functions.get(path.substring(1));
                String xml;
                if (function == null) {
                    xml = error("Unknown function " + path.substring(1));
                } else {
                    Request request = new Request(query(exchange.getRequestURI().getRawQuery()), base);
                    try {
                        synchronized (world) {
                            xml = function.answer(request);
                        }
                    } catch (Failure failure) {
                        xml = error(failure.getMessage());
                    }
                }
                send(exchange, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, "text/xml; charset=utf-8", error("Internal error").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(decode(name), decode(value));
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    public static String error(String userMessage) {
        return "<error><user_message>" + escape(userMessage) + "</user_message></error>";
    }

    /**
     * An element with the text escaped.
     */
    public static String el(String name, Object text) {
        return "<" + name + ">" + escape(String.valueOf(text)) + "</" + name + ">";
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A 16 by 16 image of one colour, the colour taken from the image's name.
     */
    static byte[] placeholderPng(String name) throws IOException {
        int rgb = name.hashCode() & 0xffffff | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            raw.write(0);
            for (int x = 0; x < 16; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        chunk(png, "IHDR", new byte[] { 0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0 });
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(raw.toByteArray());
        }
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] kind = type.getBytes(StandardCharsets.US_ASCII);
        png.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
        png.write(kind);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(kind);
        crc.update(data);
        long value = crc.getValue();
        png.write(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new GameServer(World.sample()).start(port);
        System.out.println("Game server stand-in on http://localhost:" + port);
    }
}
