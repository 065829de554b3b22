package com.zalnovio.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import stub.ShopServer;

/** Drives the app's screens against the stand-in server for the tests. */
final class Screens {
    /**
     * Together with nanoTime, the counter keeps every registered username different. The server
     * refuses a name that is already taken.
     */
    private static int users;

    private Screens() {}

    /** Idles the main looper, where ApiClient answers, until done holds. */
    static void await(BooleanSupplier done) {
        // 500 tries with at least 10 ms of sleep each give at least 5 s before the test fails.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            // The sleep gives replies from other threads time to be posted to the main looper.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out");
    }

    /** Idles the main looper for half a second, so that every reply under way has come. */
    static void settle() throws InterruptedException {
        // 25 rounds of 20 ms give about half a second.
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // The server is started on first use. Later calls return at once because it is already
        // running.
        try { ShopServer.start(); } catch (Exception e) { throw new AssertionError(e); }
        // setup() takes the activity through create, start and resume, so loads made in onResume
        // have begun.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity that a started: waits for it, then starts it. */
    static Activity next(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        // The lambda cannot assign a local variable, so the one-element array holds the intent.
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return start(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
    }

    /**
     * The field must be a TextInputEditText, or the cast throws.
     */
    static void type(Activity a, int id, String text) {
        ((TextInputEditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Registers a new shop on the login screen; returns its admin's username (password "pw"). */
    static String registerShop(String shopName) throws Exception {
        String user = "u" + (++users) + "_" + System.nanoTime();
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.tabRegister).performClick();
        type(login, R.id.inputShopName, shopName);
        type(login, R.id.inputRegUser, user);
        type(login, R.id.inputRegPwd, "pw");
        login.findViewById(R.id.btnRegister).performClick();
        assertTrue(next(login) instanceof MainActivity);
        return user;
    }

    /** The reply to one ApiClient call, as in reply(cb -> ApiClient.getApi("order_get", "&id=1", cb)). */
    static JSONObject reply(Consumer<ApiClient.Callback> call) {
        JSONObject[] reply = new JSONObject[1];
        call.accept(new ApiClient.Callback() {
            @Override public void onOk(JSONObject data) { reply[0] = data; }
            // Any error reply fails the test at once instead of waiting for a timeout.
            @Override public void onErr(String message, int code) { fail(message); }
        });
        await(() -> reply[0] != null);
        return reply[0];
    }

    /** Saves a record through api.php; returns its id. */
    static int save(String action, String json) throws Exception {
        // org.json accepts unquoted keys and single quotes, so callers can write {name: '张三'}.
        JSONObject body = new JSONObject(json);
        return reply(cb -> ApiClient.postApi(action, body, cb)).getInt("id");
    }
}
