/*
 * Stand-in for the app's reseller server, which can't be had here. A small HTTP server on this
 * machine that answers every request the app makes from its own data (stubs/data.json, read anew
 * for each server) and changes that data where a request does: cancel, payment confirmation with
 * its captcha, complaints, testimonials and orders. Run alone: java ... server.StubServer [port].
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubServer {
    private static final Pattern REQUEST = Pattern.compile("requests\\[([^\\]]+)\\]\\[([^\\]]+)\\]");
    private static final Pattern CONFIRM = Pattern.compile("/payment/([^/]+)/trx/(\\d+)");
    private static final Pattern STATUS_PAGE = Pattern.compile("/status-pengiriman/trx/(\\d+)/([^/]+)");
    /** Digits 0-9 of the captcha picture, 3 by 5 dots each. */
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    private final HttpServer http;
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();

    public StubServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The stored data, for a look at what the requests changed. */
    public synchronized JSONObject data() {
        return data;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer;
        String type = "application/json";
        int code = 200;
        try {
            Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
            Matcher confirm = CONFIRM.matcher(path);
            Matcher status = STATUS_PAGE.matcher(path);
            if (path.equals("/api/get")) {
                answer = get(form).toString();
            } else if (path.equals("/api/cancel_transaction")) {
                answer = cancel(transaction(Integer.parseInt(form.get("id")))).toString();
            } else if (path.equals("/api/send-feedback")) {
                answer = feedback(form).toString();
            } else if (path.equals("/api/send-testimonial")) {
                answer = testimonial(form).toString();
            } else if (path.equals("/api/order")) {
                answer = order(form).toString();
            } else if (confirm.matches()) {
                answer = confirm(transaction(Integer.parseInt(confirm.group(2))), confirm.group(1), form).toString();
            } else if (status.matches()) {
                type = "text/html; charset=utf-8";
                answer = statusPage(transaction(Integer.parseInt(status.group(1))), status.group(2));
            } else if (path.startsWith("/assets/") && path.endsWith(".png")) {
                // A payment's logo: its file name's length in digits, as a plain picture.
                type = "image/png";
                answer = new String(png(String.valueOf(path.length())), StandardCharsets.ISO_8859_1);
            } else {
                code = 404;
                answer = result(false, "Not found").toString();
            }
        } catch (JSONException | RuntimeException e) {
            code = 400;
            answer = result(false, "Bad request: " + e.getMessage()).toString();
        }
        byte[] out = answer.getBytes(type.equals("image/png") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            String[] parts = pair.split("=", 2);
            map.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return map;
    }

    private static JSONObject result(boolean success, String message) {
        try {
            return new JSONObject().put("success", success).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject results(Object results) throws JSONException {
        return new JSONObject().put("success", true).put("results", results);
    }

    /** One answer object for each NAME of the requests[NAME][key]=value parts. */
    private JSONObject get(Map<String, String> form) throws JSONException {
        Map<String, Map<String, String>> requests = new HashMap<>();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            Matcher matcher = REQUEST.matcher(entry.getKey());
            if (matcher.matches()) requests.computeIfAbsent(matcher.group(1), k -> new HashMap<>()).put(matcher.group(2), entry.getValue());
        }
        JSONObject answer = new JSONObject().put("success", true);
        for (Map.Entry<String, Map<String, String>> request : requests.entrySet()) {
            answer.put(request.getKey(), answer(request.getKey(), request.getValue()));
        }
        return answer;
    }

    private JSONObject answer(String name, Map<String, String> args) throws JSONException {
        switch (name) {
            case "account":
                JSONObject account = new JSONObject(data.getJSONObject("account").toString());
                return results(account.put("balance_str", price(account.getLong("balance"))));
            case "payments":
            case "products":
                return results(data.getJSONArray(name));
            case "options":
                return results(data.getJSONObject("options"));
            case "recaptcha_key":
            case "print_logo":
                return new JSONObject().put("success", true).put("result", data.get(name));
            case "transaction_details":
                JSONObject trx = transaction(Integer.parseInt(args.get("id")));
                return trx == null ? result(false, "Transaction not found") : results(details(trx));
            case "testimonial":
                return results(testimonialOf(transaction(Integer.parseInt(args.get("transaction_id")))));
            case "vouchers_by_id":
                JSONObject voucher = find("vouchers", "id", Integer.parseInt(args.get("id")));
                return voucher == null ? result(false, "Product not found") : results(new JSONArray().put(voucherJson(voucher)));
            case "payment_captcha":
                return captcha(args.get("token"));
            default:
                return result(false, "Unknown request " + name);
        }
    }

    private JSONObject find(String table, String key, Object value) throws JSONException {
        JSONArray rows = data.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).get(key).equals(value)) return rows.getJSONObject(i);
        }
        return null;
    }

    private JSONObject transaction(int id) throws JSONException {
        return find("transactions", "id", id);
    }

    private static String price(long price) {
        return "Rp " + NumberFormat.getNumberInstance(new Locale("in", "ID")).format(price);
    }

    private static String date(long seconds) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(seconds * 1000));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private JSONObject voucherJson(JSONObject voucher) throws JSONException {
        return new JSONObject().put("id", voucher.getInt("id")).put("name", voucher.getString("name"))
                .put("product_id", voucher.getString("product_id")).put("price", voucher.getLong("price"))
                .put("price_str", price(voucher.getLong("price"))).put("description", voucher.optString("description"));
    }

    private static JSONObject named(JSONObject row) throws JSONException {
        return new JSONObject().put("id", row.get("id")).put("name", row.getString("name"));
    }

    /** The transaction as the details request answers it; an in-process one settles after its "polls". */
    private JSONObject details(JSONObject trx) throws JSONException {
        if (trx.getString("state").equals("process")) {
            int polls = trx.optInt("polls", 1) - 1;
            trx.put("polls", polls);
            if (polls < 0) {
                trx.put("state", "success");
                if (trx.optString("sn").isEmpty()) trx.put("sn", "SN" + (100000 + random.nextInt(900000)));
            }
        }
        String state = trx.getString("state");
        JSONObject voucher = find("vouchers", "id", trx.getInt("voucher_id"));
        JSONObject payment = find("payments", "id", trx.getString("payment"));
        int quantity = trx.optInt("quantity", 1);
        long total = voucher.getLong("price") * quantity + (trx.has("shipping") ? trx.getJSONObject("shipping").getJSONObject("courier").getLong("cost_value") : 0);
        JSONObject results = new JSONObject().put("id", trx.getInt("id")).put("image", "")
                .put("payment", named(payment).put("logo", payment.optString("logo")))
                .put("product", named(find("products", "id", voucher.getString("product_id"))))
                .put("provider", named(find("providers", "id", voucher.getInt("provider_id"))))
                .put("voucher", named(voucher))
                .put("weight", trx.optString("weight", "0 gram")).put("quantity", quantity)
                .put("customer_id", trx.optString("customer_id")).put("phone", trx.getString("phone"))
                .put("original_amount", price(voucher.getLong("price"))).put("price", total).put("income", trx.optLong("income"))
                .put("price_str", price(total)).put("date", date(trx.getLong("time"))).put("sn", trx.optString("sn"))
                .put("status", data.getJSONObject("states").getString(state))
                .put("expired_time", date(trx.getLong("time") + 86400))
                .put("is_success", state.equals("success")).put("is_in_process", state.equals("process"))
                .put("is_waiting_payment", state.equals("waiting")).put("is_refund", state.equals("refund"))
                .put("is_expired", state.equals("expired")).put("shipping", trx.opt("shipping") != null ? trx.get("shipping") : false);
        if (state.equals("waiting") && payment.has("account")) {
            results.put("bank_account", new JSONObject().put("account", payment.getString("account")).put("name", payment.getString("account_name")));
        }
        for (String key : new String[]{"status_info", "receipt", "content_details", "help_button", "product_choices", "billing_details"}) {
            if (trx.has(key)) results.put(key, trx.get(key));
        }
        if (trx.has("ppob_voucher")) results.put("ppob_product", voucherJson(find("vouchers", "id", trx.getInt("ppob_voucher"))));
        return results;
    }

    private Object testimonialOf(JSONObject trx) throws JSONException {
        if (trx == null || !trx.has("testimonial")) return false;
        JSONObject saved = trx.getJSONObject("testimonial");
        JSONObject account = data.getJSONObject("account");
        return new JSONObject().put("id", trx.getInt("id")).put("name", account.getString("name")).put("phone", account.getString("phone"))
                .put("is_published", saved.optBoolean("is_published")).put("message", saved.getString("message"))
                .put("timestamp", saved.getLong("timestamp")).put("date", date(saved.getLong("timestamp")));
    }

    private JSONObject cancel(JSONObject trx) throws JSONException {
        if (trx == null || !trx.getString("state").equals("waiting")) {
            return result(false, "Only a transaction waiting for payment can be cancelled");
        }
        trx.put("state", "cancelled");
        return result(true, "Transaction #" + trx.getInt("id") + " cancelled");
    }

    private JSONObject feedback(Map<String, String> form) throws JSONException {
        String message = form.getOrDefault("message", "").trim();
        if (message.isEmpty()) return result(false, "Write your complaint");
        data.getJSONArray("feedback").put(new JSONObject().put("message", message).put("invoice_id", form.get("invoice_id")).put("time", now()));
        return result(true, "Your complaint has been sent");
    }

    private JSONObject testimonial(Map<String, String> form) throws JSONException {
        JSONObject trx = transaction(Integer.parseInt(form.get("transaction_id")));
        String message = form.getOrDefault("message", "").trim();
        if (trx == null || !trx.getString("state").equals("success")) return result(false, "Only a successful transaction can be reviewed");
        if (message.length() < 2) return result(false, "The message is too short");
        JSONObject old = trx.optJSONObject("testimonial");
        if (old != null && old.getLong("timestamp") + 2 * 86400 < now()) return result(false, "This testimonial can no longer be edited");
        trx.put("testimonial", new JSONObject().put("message", message).put("timestamp", now()).put("is_published", false));
        return result(true, "Thank you for your testimonial");
    }

    /** A new transaction of the voucher, paid from the account's balance. */
    private JSONObject order(Map<String, String> form) throws JSONException {
        JSONObject voucher = find("vouchers", "id", Integer.parseInt(form.get("voucher_id")));
        if (voucher == null) return result(false, "Product not found");
        String phone = form.getOrDefault("phone", "").trim();
        String customerId = form.getOrDefault("customer_id", "").trim();
        if (!phone.matches("\\+?\\d{6,15}")) return result(false, "Invalid phone number");
        if (find("products", "id", voucher.getString("product_id")).opt("customer_id_label") instanceof String && customerId.isEmpty()) {
            return result(false, "Customer ID is required");
        }
        JSONObject account = data.getJSONObject("account");
        if (account.getLong("balance") < voucher.getLong("price")) return result(false, "Insufficient balance");
        account.put("balance", account.getLong("balance") - voucher.getLong("price"));
        JSONArray transactions = data.getJSONArray("transactions");
        int id = transactions.getJSONObject(transactions.length() - 1).getInt("id") + 1;
        transactions.put(new JSONObject().put("id", id).put("voucher_id", voucher.getInt("id")).put("phone", phone)
                .put("customer_id", customerId).put("reference", form.getOrDefault("reference", ""))
                .put("payment", "balance").put("state", "process").put("polls", 1).put("time", now()));
        return result(true, "Order created").put("results", new JSONObject().put("id", id));
    }

    /** A captcha: a random code drawn into a PNG, and a "key:value" token whose value names the code. */
    private JSONObject captcha(String token) throws JSONException {
        if (!data.getString("recaptcha_key").isEmpty() && (token == null || token.isEmpty())) return result(false, "Request not verified");
        String code = String.valueOf(10000 + random.nextInt(90000));
        String id = Long.toHexString(random.nextLong());
        data.getJSONObject("captchas").put(id, code);
        String pair = Base64.getEncoder().encodeToString(("captcha_token:" + id).getBytes(StandardCharsets.UTF_8));
        String image = "data:image/png;base64," + Base64.getEncoder().encodeToString(png(code));
        return results(new JSONObject().put("token", pair).put("captcha", image));
    }

    /** Confirms a payment: a captcha payment needs its code first; a paid transaction goes into process. */
    private JSONObject confirm(JSONObject trx, String payment, Map<String, String> form) throws JSONException {
        if (trx == null || !trx.getString("state").equals("waiting") || !trx.getString("payment").equals(payment)) {
            return result(false, "This transaction is not waiting for payment");
        }
        if (find("payments", "id", payment).optBoolean("captcha")) {
            Object code = data.getJSONObject("captchas").remove(form.getOrDefault("captcha_token", ""));
            if (code == null || !code.equals(form.get("captcha"))) return result(false, "Incorrect security code");
        }
        if (!trx.optBoolean("paid")) return result(false, "The payment has not been received");
        trx.put("state", "process").put("polls", 1);
        return result(true, "Payment confirmed");
    }

    private String statusPage(JSONObject trx, String awb) throws JSONException {
        JSONObject shipping = trx == null ? null : trx.optJSONObject("shipping");
        if (shipping == null || !shipping.getString("awb_number").equals(awb)) return "<html><body><p>Shipment not found</p></body></html>";
        StringBuilder page = new StringBuilder("<html><body><h3>").append(awb).append("</h3><p>")
                .append(shipping.getString("delivery_status").replace('_', ' ').toUpperCase()).append("</p><ul>");
        JSONArray history = shipping.getJSONArray("history");
        for (int i = 0; i < history.length(); i++) {
            page.append("<li>").append(history.getJSONObject(i).getString("date")).append(" ")
                    .append(history.getJSONObject(i).getString("description")).append("</li>");
        }
        return page.append("</ul></body></html>").toString();
    }

    /** The code in black digits on white, as a greyscale PNG. */
    private static byte[] png(String code) {
        int scale = 6;
        int width = (code.length() * 4 + 1) * scale;
        int height = 7 * scale;
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cell = x / scale - 1;
                int row = y / scale - 1;
                boolean dot = cell >= 0 && cell % 4 < 3 && cell / 4 < code.length() && row >= 0 && row < 5
                        && DIGITS[code.charAt(cell / 4) - '0'].charAt(row * 3 + cell % 4) == '1';
                raw[y * (width + 1) + 1 + x] = (byte) (dot ? 0 : 255);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 0, 0, 0, 0});
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] content) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.writeBytes(new byte[]{(byte) (content.length >> 24), (byte) (content.length >> 16), (byte) (content.length >> 8), (byte) content.length});
        png.writeBytes(typeBytes);
        png.writeBytes(content);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        long value = crc.getValue();
        png.writeBytes(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }
}
