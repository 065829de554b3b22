/*
 * A stand-in for the shop's server. The app's PHP back end (auth_api.php, api.php) is not part of
 * this repository, so this small server answers the actions that the app calls, from data kept in
 * memory, on 127.0.0.1 at the port of the app's base address (system property qx.base).
 * The tests and the start command (README) start it.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShopServer {
    private static final String COOKIE = "QXSESSID";
    private static HttpServer server;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> shops = new ArrayList<>();
    private final List<JSONObject> customers = new ArrayList<>();
    private final List<JSONObject> vehicles = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> finance = new ArrayList<>();
    private int nextId = 1;

    /** Starts the one stand-in of this JVM, unless it runs already. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        int port = URI.create(System.getProperty("qx.base")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ShopServer s = new ShopServer();
        server.createContext("/", s::handle);
        server.start();
    }

    /** A refusal: its HTTP status and the message that the app shows. */
    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = new JSONObject(body.isEmpty() ? "{}" : body);
            for (Map.Entry<String, String> e : q.entrySet()) if (!in.has(e.getKey())) in.put(e.getKey(), e.getValue());
            out = route(ex, ex.getRequestURI().getPath(), q.getOrDefault("action", ""), in);
            out.put("ok", true);
        } catch (Fail f) {
            status = f.code;
            out = error(f.getMessage());
        } catch (JSONException e) {
            status = 400;
            out = error("请求格式错误");
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("ok", false).put("message", message);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private JSONObject route(HttpExchange ex, String path, String action, JSONObject in) throws JSONException {
        boolean auth = path.equals("/auth_api.php");
        if (auth && action.equals("login")) return login(ex, in);
        if (auth && action.equals("register_shop")) return registerShop(ex, in);
        JSONObject user = sessions.get(cookie(ex));
        if (user == null) throw new Fail(401, "未登录");
        if (auth && action.equals("status")) return status(user);
        if (!path.equals("/api.php")) throw new Fail(404, "未知接口");
        int shop = user.getInt("shop_id");
        switch (action) {
            case "customer_list": {
                String q = in.optString("q");
                return items(customers, shop, c -> c.optString("name").contains(q) || c.optString("phone").contains(q),
                    "id", "name", "phone", "note");
            }
            case "customer_get": {
                JSONObject c = find(customers, in.optInt("id"), shop, "客户");
                return new JSONObject().put("item", pick(c, "id", "name", "phone", "note"))
                    .put("vehicles", items(vehicles, shop, v -> v.optInt("customer_id") == c.optInt("id"),
                        "id", "plate_no", "brand", "model").get("items"));
            }
            case "customer_save": {
                String name = in.optString("name").trim();
                if (name.isEmpty()) throw new Fail(400, "请填写客户姓名");
                JSONObject c = save(customers, in, shop, "客户")
                    .put("name", name).put("phone", in.optString("phone")).put("note", in.optString("note"));
                return new JSONObject().put("id", c.getInt("id"));
            }
            case "vehicle_save": {
                JSONObject c = find(customers, in.optInt("customer_id"), shop, "客户");
                String plate = in.optString("plate_no").trim();
                if (plate.isEmpty()) throw new Fail(400, "请填写车牌");
                JSONObject v = save(vehicles, new JSONObject(), shop, "车辆").put("customer_id", c.getInt("id"))
                    .put("plate_no", plate).put("brand", in.optString("brand")).put("model", in.optString("model"));
                return new JSONObject().put("id", v.getInt("id"));
            }
            case "order_list": {
                JSONObject list = items(orders, shop, o -> true, "id", "customer_id", "vehicle_id", "fault_desc",
                    "labor_fee", "paid_amount", "status");
                JSONArray arr = list.getJSONArray("items");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    o.put("customer_name", find(customers, o.getInt("customer_id"), shop, "客户").optString("name"));
                    o.put("plate_no", find(vehicles, o.getInt("vehicle_id"), shop, "车辆").optString("plate_no"));
                }
                return list;
            }
            case "order_get":
                return new JSONObject().put("item", pick(find(orders, in.optInt("id"), shop, "工单"),
                    "id", "customer_id", "vehicle_id", "fault_desc", "labor_fee", "paid_amount", "status"));
            case "order_save": {
                JSONObject c = find(customers, in.optInt("customer_id"), shop, "客户");
                JSONObject v = find(vehicles, in.optInt("vehicle_id"), shop, "车辆");
                if (v.getInt("customer_id") != c.getInt("id")) throw new Fail(400, "车辆不属于该客户");
                String st = in.optString("status", "open");
                if (!List.of("open", "done", "cancelled").contains(st)) throw new Fail(400, "工单状态无效");
                JSONObject o = save(orders, in, shop, "工单").put("customer_id", c.getInt("id")).put("vehicle_id", v.getInt("id"))
                    .put("fault_desc", in.optString("fault_desc")).put("labor_fee", in.optDouble("labor_fee", 0))
                    .put("paid_amount", in.optDouble("paid_amount", 0)).put("status", st);
                return new JSONObject().put("id", o.getInt("id"));
            }
            case "finance_list":
                return items(finance, shop, f -> true, "id", "type", "amount", "category", "occur_date", "note");
            case "finance_save": {
                String type = in.optString("type");
                if (!type.equals("income") && !type.equals("expense")) throw new Fail(400, "收支类型无效");
                JSONObject f = save(finance, in, shop, "记录").put("type", type).put("amount", in.optDouble("amount", 0))
                    .put("category", in.optString("category")).put("occur_date", in.optString("occur_date"))
                    .put("note", in.optString("note"));
                return new JSONObject().put("id", f.getInt("id"));
            }
            case "dashboard": {
                int count = 0, open = 0;
                double income = 0, expense = 0;
                for (JSONObject c : customers) if (c.getInt("shop_id") == shop) count++;
                for (JSONObject o : orders) if (o.getInt("shop_id") == shop && o.getString("status").equals("open")) open++;
                for (JSONObject f : finance) {
                    if (f.getInt("shop_id") != shop) continue;
                    if (f.getString("type").equals("income")) income += f.getDouble("amount");
                    else expense += f.getDouble("amount");
                }
                return new JSONObject().put("customers", count).put("open_orders", open)
                    .put("income", income).put("balance", income - expense);
            }
            default:
                throw new Fail(404, "未知接口");
        }
    }

    private JSONObject login(HttpExchange ex, JSONObject in) throws JSONException {
        for (JSONObject u : users) {
            if (u.getString("username").equals(in.optString("username"))
                && u.getString("password").equals(in.optString("password"))) {
                return startSession(ex, u);
            }
        }
        throw new Fail(401, "账号或密码错误");
    }

    /** Makes the shop and its first user, an admin, and logs that user in. */
    private JSONObject registerShop(HttpExchange ex, JSONObject in) throws JSONException {
        String shopName = in.optString("shop_name").trim();
        String username = in.optString("username").trim();
        String password = in.optString("password");
        if (shopName.isEmpty() || username.isEmpty() || password.isEmpty()) throw new Fail(400, "请填写店名、账号和密码");
        for (JSONObject u : users) if (u.getString("username").equals(username)) throw new Fail(409, "账号已存在");
        JSONObject shop = new JSONObject().put("id", nextId++).put("name", shopName).put("phone", in.optString("phone"));
        shops.add(shop);
        JSONObject user = new JSONObject().put("id", nextId++).put("shop_id", shop.getInt("id"))
            .put("username", username).put("password", password)
            .put("display_name", in.optString("display_name", username)).put("role", "admin");
        users.add(user);
        return startSession(ex, user);
    }

    private JSONObject startSession(HttpExchange ex, JSONObject user) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        sessions.put(token.toString(), user);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; Max-Age=604800; HttpOnly");
        return new JSONObject();
    }

    private JSONObject status(JSONObject user) throws JSONException {
        JSONObject shop = find(shops, user.getInt("shop_id"), user.getInt("shop_id"), "店铺");
        JSONObject u = pick(user, "id", "username", "display_name", "role")
            .put("is_admin", user.getString("role").equals("admin"));
        return new JSONObject().put("logged_in", true).put("user", u).put("shop", pick(shop, "id", "name"));
    }

    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";\\s*")) {
            if (part.startsWith(COOKIE + "=")) return part.substring(COOKIE.length() + 1);
        }
        return null;
    }

    /** The row of this shop with this id; shops are their own shop. */
    private static JSONObject find(List<JSONObject> table, int id, int shop, String what) throws JSONException {
        for (JSONObject r : table) {
            if (r.getInt("id") == id && r.optInt("shop_id", id) == shop) return r;
        }
        throw new Fail(404, what + "不存在");
    }

    /** The row that in's "id" names, or a new one when it names none. */
    private JSONObject save(List<JSONObject> table, JSONObject in, int shop, String what) throws JSONException {
        if (in.optInt("id") > 0) return find(table, in.optInt("id"), shop, what);
        JSONObject r = new JSONObject().put("id", nextId++).put("shop_id", shop);
        table.add(r);
        return r;
    }

    private static JSONObject items(List<JSONObject> table, int shop, Predicate<JSONObject> keep, String... keys)
        throws JSONException {
        JSONArray arr = new JSONArray();
        for (JSONObject r : table) if (r.getInt("shop_id") == shop && keep.test(r)) arr.put(pick(r, keys));
        return new JSONObject().put("items", arr);
    }

    private static JSONObject pick(JSONObject row, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, row.opt(k));
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
