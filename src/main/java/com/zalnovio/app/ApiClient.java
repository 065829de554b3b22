/*
 * Sends JSON requests to the auth and business endpoints through one shared OkHttp client, whose
 * cookie jar keeps the server session across calls. Each get or post helper builds a URL from
 * BASE, the endpoint path and the action, then hands the request to enqueue. enqueue runs the
 * blocking call on a worker pool, parses the reply as JSON, and posts either onOk or onErr to the
 * main thread. init must run before any request, because the client stays null until then.
 * clearSession empties both the cookie jar and SessionStore.
 */
package com.zalnovio.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** `auth_api.php` / `api.php` 客户端。 */
public final class ApiClient {
    /**
     * The base URL comes from the system property qx.base when it is set, and from the built-in
     * default otherwise.
     */
    public static final String BASE = System.getProperty("qx.base", "https://api.example");

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones, so no
     * request waits for another to finish.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    /**
     * This handler is bound to the main looper, so callbacks can touch views directly.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static OkHttpClient client;
    private static PrefCookieJar cookieJar;

    private ApiClient() {}

    /** 初始化持久化 cookie 与 HTTP 客户端。 */
    public static void init(Context ctx) {
        cookieJar = new PrefCookieJar(ctx);
        client = new OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    }

    /** 退出登录：清空 cookie + 本地 session。 */
    public static void clearSession() {
        if (cookieJar != null) cookieJar.clear();
        SessionStore.clear();
    }

    // ---------- 对外：会话 / 登录注册 ----------
    public static void getAuth(String action, String query, Callback cb) {
        // The query is appended as is, so callers pass it with a leading "&": "&id=5" gives
        // ".../auth_api.php?action=X&id=5".
        String q = query == null ? "" : query;
        Request req = new Request.Builder().url(BASE + "/auth_api.php?action=" + action + q).get().build();
        enqueue(req, cb);
    }

    public static void postAuth(String action, JSONObject body, Callback cb) {
        // A null body is sent as an empty JSON object.
        RequestBody rb = RequestBody.create(body == null ? "{}" : body.toString(), JSON);
        Request req = new Request.Builder().url(BASE + "/auth_api.php?action=" + action).post(rb).build();
        enqueue(req, cb);
    }

    // ---------- 对外：业务接口 ----------
    public static void getApi(String action, String query, Callback cb) {
        String q = query == null ? "" : query;
        Request req = new Request.Builder().url(BASE + "/api.php?action=" + action + q).get().build();
        enqueue(req, cb);
    }

    public static void postApi(String action, JSONObject body, Callback cb) {
        RequestBody rb = RequestBody.create(body == null ? "{}" : body.toString(), JSON);
        Request req = new Request.Builder().url(BASE + "/api.php?action=" + action).post(rb).build();
        enqueue(req, cb);
    }

    // ---------- 内部 ----------
    private static void enqueue(Request req, Callback cb) {
        IO.execute(() -> {
            try (Response resp = client.newCall(req).execute()) {
                // A missing body becomes "{}". It parses, but it has no ok field, so it ends in
                // onErr.
                String raw = resp.body() != null ? resp.body().string() : "{}";
                JSONObject json;
                try { json = new JSONObject(raw); }
                catch (Exception e) {
                    // A body that is not JSON is reported with the HTTP status code.
                    fail(cb, "服务器返回异常", resp.code());
                    return;
                }
                // Success needs both an HTTP 2xx status and "ok": true. For example, 200 with
                // {"ok":false,"message":"m"} calls onErr("m", 200).
                boolean ok = json.optBoolean("ok", false);
                if (!resp.isSuccessful() || !ok) {
                    String msg = json.optString("message", "请求失败(" + resp.code() + ")");
                    fail(cb, msg, resp.code());
                    return;
                }
                UI.post(() -> cb.onOk(json));
            } catch (IOException e) {
                // Code 0 marks a transport failure, which keeps it apart from any HTTP status.
                fail(cb, "网络异常：" + e.getMessage(), 0);
            }
        });
    }

    private static void fail(Callback cb, String msg, int code) {
        UI.post(() -> cb.onErr(msg, code));
    }

    public interface Callback {
        void onOk(JSONObject data);
        void onErr(String message, int code);
    }
}
