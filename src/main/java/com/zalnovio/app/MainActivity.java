/*
 * Hosts the main screens behind bottom navigation and checks the login state each time it is
 * created. Each menu selection builds a new fragment and puts it in the container in place of the
 * current one. A status reply that is not logged in, or a 401 error, clears the session and opens
 * LoginActivity.
 */
package com.zalnovio.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalnovio.app.ui.CustomersFragment;
import com.zalnovio.app.ui.FinanceFragment;
import com.zalnovio.app.ui.HomeFragment;
import com.zalnovio.app.ui.MeFragment;
import com.zalnovio.app.ui.OrdersFragment;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView nav = findViewById(R.id.bottomNav);
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) show(new HomeFragment());
            else if (id == R.id.nav_customers) show(new CustomersFragment());
            else if (id == R.id.nav_orders) show(new OrdersFragment());
            else if (id == R.id.nav_finance) show(new FinanceFragment());
            else if (id == R.id.nav_me) show(new MeFragment());
            // Returning true marks the item as selected.
            return true;
        });

        // On recreation the fragment manager restores the current fragment, so home is selected
        // only on a fresh start.
        if (savedInstanceState == null) {
            nav.setSelectedItemId(R.id.nav_home);
        }

        // 校验登录态；未登录跳登录页
        ApiClient.getAuth("status", null, new ApiClient.Callback() {
            @Override public void onOk(JSONObject data) {
                if (!data.optBoolean("logged_in", false)) {
                    goLogin();
                } else {
                    SessionStore.saveLogin(data.optJSONObject("user"), data.optJSONObject("shop"));
                }
            }
            @Override public void onErr(String message, int code) {
                // Other errors, such as code 0 for network failures, keep the user on this screen.
                if (code == 401) goLogin();
            }
        });
    }

    private void show(Fragment f) {
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragmentContainer, f).commit();
    }

    private void goLogin() {
        // Clearing cookies first means the status check LoginActivity makes on start sends no old
        // session.
        ApiClient.clearSession();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
