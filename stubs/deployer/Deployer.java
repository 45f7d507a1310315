// A stand-in for the deployer server (which can't be had here): it receives the node's activity
// metrics. Run: java stubs/deployer/Deployer.java PORT KEY
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Deployer {
    public static void main(String[] args) throws Exception {
        String expected = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":").getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            int status = auth == null ? 401 : expected.equals(auth) ? 200 : 403;
            if (status == 200) {
                String lines = "";
                for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    if (kv.startsWith("graphitePayload=")) lines = URLDecoder.decode(kv.substring(16), StandardCharsets.UTF_8);
                }
                int n = 0;
                for (String l : lines.split("\n")) {
                    if (l.isEmpty()) continue;
                    System.out.println(l);
                    n++;
                }
                System.out.println("Received " + n + " metric lines");
            } else {
                System.out.println("Refused a post: HTTP " + status);
            }
            byte[] body = (status == 200 ? "OK" : "Bad API key").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("Deployer stand-in listening on port " + args[0]);
    }
}
