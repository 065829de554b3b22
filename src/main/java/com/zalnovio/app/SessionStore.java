/*
 * Keeps the signed-in user's and shop's details in SharedPreferences through static methods, and
 * each read returns a default when its key is missing.
 */
package com.zalnovio.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** 登录状态。 */
public final class SessionStore {
    private static final String PREFS = "qx_session_meta";
    private static SharedPreferences sp;

    private SessionStore() {}

    /**
     * Must run before any other method, since all of them use sp; QxApp calls it at startup.
     */
    public static void init(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveLogin(JSONObject user, JSONObject shop) {
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("logged_in", true);
        // A null user or shop leaves the matching keys as they were. Only logged_in is set to true
        // on every call.
        if (user != null) {
            e.putInt("uid", user.optInt("id", 0));
            e.putString("username", user.optString("username", ""));
            e.putString("display_name", user.optString("display_name", ""));
            e.putString("role", user.optString("role", "staff"));
            // When the user has no is_admin field, admin status follows whether role equals
            // "admin".
            e.putBoolean("is_admin", user.optBoolean("is_admin", "admin".equals(user.optString("role"))));
        }
        if (shop != null) {
            e.putInt("shop_id", shop.optInt("id", 0));
            e.putString("shop_name", shop.optString("name", ""));
        }
        e.apply();
    }

    /**
     * Removes every stored key, so isLoggedIn then returns false.
     */
    public static void clear() {
        sp.edit().clear().apply();
    }

    public static boolean isLoggedIn() {
        return sp.getBoolean("logged_in", false);
    }

    public static String displayName() {
        return sp.getString("display_name", "员工");
    }

    public static String shopName() {
        return sp.getString("shop_name", "本店");
    }

    public static boolean isAdmin() {
        return sp.getBoolean("is_admin", false);
    }

    public static String role() {
        return sp.getString("role", "staff");
    }
}
