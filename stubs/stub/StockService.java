/*
 * Stand-in of the 1C stock HTTP service (/sm.ut/hs/stock) that the app posts to; not the real service.
 * It serves POST markCode only, for "user:password", from the goods of stubs/goods.tsv,
 * remembering in memory which marking code was taken by which good.
 * Start: java stub.StockService PORT (README: mvn test-compile exec:java -Dexec.args=PORT).
 */
package stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads tab-separated goods keyed by their first field, then serves one loopback HTTP context that
 * rejects wrong Basic credentials with 401, another path or method with 404 and a body that fails
 * to parse or lacks fields with 400, before markCode answers. A code counts as marked only for a
 * known good, a true mark flag, the 01+GTIN prefix and the barcode that first claimed it in
 * codeOwners.
 */
public class StockService {
    static final String PATH = "/sm.ut/hs/stock/markCode";
    static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("user:password".getBytes(StandardCharsets.UTF_8));

    final Map<String, String[]> goods = new HashMap<>();
    final Map<String, String> codeOwners = new ConcurrentHashMap<>();
    final HttpServer server;

    public StockService(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/goods.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            goods.put(f[0], f);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body = "";
        if (!AUTH.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (!PATH.equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
            status = 404;
        } else {
            try {
                body = markCode(JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()).toString();
            } catch (RuntimeException e) {
                status = 400;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    JsonObject markCode(JsonObject request) {
        String barcode = request.get("barcode").getAsString();
        String code = request.get("code").getAsString();
        String[] good = goods.get(barcode);
        // a marking DataMatrix starts with "01" and the good's GTIN: its barcode padded to 14 digits
        String gtin = "00000000000000".substring(Math.min(14, barcode.length())) + barcode;
        boolean marked = good != null && request.get("mark").getAsBoolean() && code.startsWith("01" + gtin)
                && barcode.equals(codeOwners.computeIfAbsent(code, c -> barcode));

        JsonObject answer = new JsonObject();
        answer.addProperty("barcode", barcode);
        answer.addProperty("exist", good != null);
        answer.addProperty("marked", marked);
        String sex = "";
        if (good != null) {
            answer.addProperty("artikul", good[1]);
            answer.addProperty("goodkindname", good[2]);
            answer.addProperty("goodname", good[4]);
            answer.addProperty("comment", good[5]);
            sex = good[3];
        }
        if (!marked) {
            sex += "|" + (good != null ? "код для " + good[1] : "другой товар");
        }
        answer.addProperty("sex", sex);
        return answer;
    }

    public static void main(String[] args) throws IOException {
        new StockService(Integer.parseInt(args[0]));
        System.out.println("stock service stand-in on http://127.0.0.1:" + args[0] + PATH);
    }
}
