package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the proxycheck.io v2 API, on 127.0.0.1. It answers {@code GET /v2/<ip>?...} with
 * the verdict that a ranges file gives, read again on each request: one range a line,
 * {@code <CIDR> <yes|no> <type>}, lines starting with '#' left out. An address in no range is
 * {@code "proxy":"no","type":"Residential"}.
 */
public final class ProxyCheckStandIn {

    /** An IPv4 literal, or text with a ':' that can only be read as an IPv6 literal: no DNS. */
    private static final String LITERAL = "((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)|.*:.*";

    private ProxyCheckStandIn() {
    }

    /** {@code java -cp server-stand-in.jar standin.ProxyCheckStandIn <port> <ranges file>} */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("proxycheck stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/v2/");
    }

    /** Starts serving on {@code port} of 127.0.0.1, 0 taking a free one; HttpServer.stop ends it. */
    public static HttpServer start(int port, Path ranges) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/", exchange -> {
            String ip = exchange.getRequestURI().getPath().substring("/v2/".length());
            JsonObject body = new JsonObject();
            try {
                if (!ip.matches(LITERAL)) {
                    throw new UnknownHostException(ip);
                }
                body.addProperty("status", "ok");
                body.add(ip, verdict(InetAddress.getByName(ip), ranges));
            } catch (IOException | RuntimeException e) {
                body = new JsonObject();
                body.addProperty("status", "error");
                body.addProperty("message", "Not an IP address, or no verdict: " + e.getMessage());
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static JsonObject verdict(InetAddress address, Path ranges) throws IOException {
        JsonObject verdict = new JsonObject();
        verdict.addProperty("proxy", "no");
        verdict.addProperty("type", "Residential");
        for (String line : Files.readAllLines(ranges)) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length == 3 && !parts[0].startsWith("#") && contains(parts[0], address)) {
                verdict.addProperty("proxy", parts[1]);
                verdict.addProperty("type", parts[2]);
                break;
            }
        }
        return verdict;
    }

    /** Whether {@code address} lies in {@code cidr}: its first prefix-length bits match. */
    private static boolean contains(String cidr, InetAddress address) throws UnknownHostException {
        String[] parts = cidr.split("/");
        byte[] network = InetAddress.getByName(parts[0]).getAddress();
        byte[] bytes = address.getAddress();
        if (network.length != bytes.length) {
            return false;
        }
        for (int bit = 0; bit < Integer.parseInt(parts[1]); bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((network[bit / 8] & mask) != (bytes[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }
}
