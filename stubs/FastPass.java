// Stand-in for the FastPass order service (outside this project, not to be had here).
// It answers GET /orders/<scanned code> with that order's JSON, and 404 for an order it doesn't have.
// The orders are kept in a data file of its own: one order a line, the scanned code, a tab, the order's JSON.
// Start it with: java stubs/FastPass.java [port, default 8090] [orders file, default stubs/fastpass-orders.txt]
// and point Bamboo's fastpassurl setting at it: http://localhost:8090/orders/

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FastPass {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String orders = args.length > 1 ? args[1] : "stubs/fastpass-orders.txt";
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/orders/", exchange -> {
            String scanned = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/orders/".length()), StandardCharsets.UTF_8);
            String order = null;
            for (String line : Files.readAllLines(Paths.get(orders), StandardCharsets.UTF_8)) {
                String[] codeAndJson = line.split("\t", 2);
                if (codeAndJson.length == 2 && codeAndJson[0].equals(scanned)) {
                    order = codeAndJson[1];
                }
            }
            byte[] body = (order == null ? "{\"error\":\"order not found\"}" : order).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(order == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            System.out.println("FastPass: " + scanned + (order == null ? " not found" : " answered"));
        });
        server.start();
        System.out.println("FastPass stand-in on port " + port + ", orders from " + orders);
    }
}
