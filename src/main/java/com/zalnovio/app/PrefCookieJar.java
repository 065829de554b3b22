/*
 * Stores cookies in SharedPreferences as one string set per host and keeps only persistent cookies
 * that have not expired. Stored cookies are checked again for expiry and URL match before each
 * request.
 */
package com.zalnovio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * 按主机名把 Cookie 持久化到 SharedPreferences。
 */
public final class PrefCookieJar implements CookieJar {
    private static final String PREFS = "qx_cookies";
    private final SharedPreferences sp;

    public PrefCookieJar(Context ctx) {
        this.sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // Copies the stored set, because a set returned by getStringSet must not be changed in
        // place.
        Set<String> set = new HashSet<>(sp.getStringSet(key(url), Collections.emptySet()));
        for (Cookie c : cookies) {
            // Matching by name alone means a new cookie replaces any stored cookie of that name
            // for this host. An expired cookie or a session cookie removes the stored one without
            // being stored itself.
            set.removeIf(s -> cookieName(s).equals(c.name()));
            if (c.expiresAt() > System.currentTimeMillis() && c.persistent()) {
                set.add(c.toString());
            }
        }
        sp.edit().putStringSet(key(url), set).apply();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        Set<String> set = sp.getStringSet(key(url), Collections.emptySet());
        List<Cookie> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String s : set) {
            // Strings that no longer parse are skipped rather than failing the request.
            Cookie c = Cookie.parse(url, s);
            if (c == null) continue;
            if (c.expiresAt() > now && c.matches(url)) {
                out.add(c);
            }
        }
        return out;
    }

    public void clear() {
        sp.edit().clear().apply();
    }

    private static String key(HttpUrl url) {
        return url.host();
    }

    /**
     * For "sid=abc; path=/" this gives "sid". Text with no '=', or with '=' first, is returned
     * whole.
     */
    private static String cookieName(String raw) {
        int i = raw.indexOf('=');
        return i > 0 ? raw.substring(0, i) : raw;
    }
}
