/*
 * Stand-in for the payment server (a billing service this project cannot reach). One small HTTP
 * server on this machine, started in-process by the example and the tests. It answers the SDK's
 * form POSTs by their "fwflag" and serves the bank and wallet pages. It answers unpaid for card
 * charges, SMS status queries and bank pages; only a test's own call to setPaid(true) changes that.
 */
package paymentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaymentServer {
    /** Every form the server received, in the order received. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();
    private final int port;
    private final Random random = new Random();
    private HttpServer server;
    private volatile boolean paid;

    public PaymentServer(int port) {
        this.port = port;
    }

    /** Listens on localhost at the port; it can start again after a stop. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    private void handle(HttpExchange ex) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                String status = paid ? "200" : "201";
                send(ex, "text/html", "<html><body><p>Payment " + (paid ? "complete" : "pending")
                        + "</p><script>if (window.entry) entry.callback('{\"status\":" + status
                        + "}');</script></body></html>");
                return;
            }
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(form);
            JSONObject answer = new JSONObject();
            String op = String.valueOf(form.get("fwflag"));
            switch (op) {
                case "init":
                    answer.put("code", 200).put("desc", "OK")
                            .put("vnBankUrl", base + "/bank/vn").put("idBankUrl", base + "/bank/id")
                            .put("smsNumber", "4500")
                            .put("prices", new JSONObject()
                                    .put("12call", prices("5000", "50", "10000", "100"))
                                    .put("truemoney", prices("5000", "50", "15000", "150"))
                                    .put("viettel", prices("20000", "20", "50000", "50")));
                    break;
                case "channel":
                    answer.put("code", 200).put("channels", new JSONArray(channels(form.get("countryCode"))));
                    break;
                case "cashcard":
                    answer.put("code", paid ? 200 : 508)
                            .put("desc", paid ? "The card was charged" : "The card has not been paid");
                    break;
                case "offline":
                    answer.put("code", 201).put("desc", "Pay with the code at the counter")
                            .put("paymentCode", String.valueOf(10000000 + random.nextInt(90000000)));
                    break;
                case "smsstatus":
                    answer.put("code", paid ? 200 : 201).put("desc", paid ? "Paid" : "Not paid yet");
                    break;
                case "upload":
                    answer.put("code", 200).put("desc", "Recorded");
                    break;
                default:
                    answer.put("code", 400).put("desc", "Unknown operation " + op);
            }
            send(ex, "application/json", answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String[] channels(String countryCode) {
        switch (String.valueOf(countryCode)) {
            case "66": return new String[] {"SMS", "12call", "TrueMoney", "dtac", "Line"};
            case "84": return new String[] {"SMS", "VNBank", "Viettel", "Mobifone"};
            case "62": return new String[] {"SMS", "ATM", "OTC", "IDBank"};
            default: return new String[0];
        }
    }

    private static JSONArray prices(String... priceAndAmount) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < priceAndAmount.length; i += 2) {
            list.put(new JSONObject().put(priceAndAmount[i], priceAndAmount[i + 1]));
        }
        return list;
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
