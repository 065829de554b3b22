/*
 * Fills the profile page from SessionStore: the display name, then the shop name with 管理员 for an
 * admin or the raw role string otherwise, and the versionName read from the package manager.
 * Logout clears the session through ApiClient, starts LoginActivity and finishes the hosting
 * activity.
 */
package com.zalnovio.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.ApiClient;
import com.zalnovio.app.LoginActivity;
import com.zalnovio.app.R;
import com.zalnovio.app.SessionStore;

/** The "me" page: who is logged in, the app's version, and logout. */
public class MeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_me, container, false);
        ((TextView) v.findViewById(R.id.meTitle)).setText(SessionStore.displayName());
        ((TextView) v.findViewById(R.id.meSub)).setText(SessionStore.shopName() + " · "
            + (SessionStore.isAdmin() ? "管理员" : SessionStore.role()));
        Context ctx = requireContext();
        String version;
        try {
            // NameNotFoundException is a checked exception, so it must be caught; the page then
            // reads 版本 ?.
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) { version = "?"; }
        ((TextView) v.findViewById(R.id.versionInfo)).setText("版本 " + version);
        v.findViewById(R.id.btnLogout).setOnClickListener(b -> {
            // The session is cleared before LoginActivity starts, so the login screen finds no
            // kept session and shows its form.
            ApiClient.clearSession();
            startActivity(new Intent(ctx, LoginActivity.class));
            requireActivity().finish();
        });
        return v;
    }
}
