/*
 * The app's entry screen, with a toggle that switches between the login pane and the register
 * pane. On start it asks for auth status and goes straight to MainActivity if a session already
 * exists. Both login and register post to the auth endpoint. On success they call
 * refreshStatusAndGo, which fetches status again, stores the user and shop in SessionStore, and
 * opens the main screen. The session cookie from the post reaches that status call through the
 * cookie jar that ApiClient shares.
 */
package com.zalnovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private LinearLayout loginBox, registerBox;
    private TextView tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginBox = findViewById(R.id.loginBox);
        registerBox = findViewById(R.id.registerBox);
        tip = findViewById(R.id.tip);

        MaterialButtonToggleGroup toggle = findViewById(R.id.modeToggle);
        toggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // The listener fires for unchecks as well as checks; only the check of the new button
            // drives the change.
            if (!isChecked) return;
            boolean login = checkedId == R.id.tabLogin;
            loginBox.setVisibility(login ? View.VISIBLE : View.GONE);
            registerBox.setVisibility(login ? View.GONE : View.VISIBLE);
            // Clears any message left over from the other pane.
            tip.setText("");
        });

        findViewById(R.id.btnLogin).setOnClickListener(v -> doLogin());
        findViewById(R.id.btnRegister).setOnClickListener(v -> doRegister());

        // 已登录则跳转
        ApiClient.getAuth("status", null, new ApiClient.Callback() {
            @Override public void onOk(JSONObject data) {
                if (data.optBoolean("logged_in", false)) {
                    // The user and shop are saved before leaving, so the main screen has session
                    // data at once.
                    SessionStore.saveLogin(data.optJSONObject("user"), data.optJSONObject("shop"));
                    goMain();
                }
            }
            // Errors are ignored here, so the login form stays usable.
            @Override public void onErr(String message, int code) { /* 未登录忽略 */ }
        });
    }

    private void doLogin() {
        String username = text(R.id.inputUsername);
        String password = text(R.id.inputPassword);
        // Both values are trimmed, so input made only of spaces is rejected.
        if (username.isEmpty() || password.isEmpty()) {
            tip.setText("请填写账号和密码");
            return;
        }
        tip.setText("登录中…");
        try {
            JSONObject body = new JSONObject();
            body.put("username", username);
            body.put("password", password);
            ApiClient.postAuth("login", body, new ApiClient.Callback() {
                @Override public void onOk(JSONObject data) { refreshStatusAndGo(); }
                @Override public void onErr(String message, int code) { LoginActivity.this.tip.setText(message); }
            });
        } catch (Exception e) { tip.setText(e.getMessage()); }
    }

    private void doRegister() {
        String shopName = text(R.id.inputShopName);
        String phone = text(R.id.inputPhone);
        String username = text(R.id.inputRegUser);
        String password = text(R.id.inputRegPwd);
        // The phone is optional; the shop name, username and password are required.
        if (shopName.isEmpty() || username.isEmpty() || password.isEmpty()) {
            tip.setText("请填写店名、账号和密码");
            return;
        }
        tip.setText("开店中…");
        try {
            JSONObject body = new JSONObject();
            body.put("shop_name", shopName);
            body.put("phone", phone);
            body.put("username", username);
            body.put("password", password);
            // Every new shop account gets this fixed display name.
            body.put("display_name", "店长");
            ApiClient.postAuth("register_shop", body, new ApiClient.Callback() {
                @Override public void onOk(JSONObject data) { refreshStatusAndGo(); }
                @Override public void onErr(String message, int code) { LoginActivity.this.tip.setText(message); }
            });
        } catch (Exception e) { tip.setText(e.getMessage()); }
    }

    /**
     * The login or register response is not used; the user and shop come from this status call
     * instead.
     */
    private void refreshStatusAndGo() {
        ApiClient.getAuth("status", null, new ApiClient.Callback() {
            @Override public void onOk(JSONObject data) {
                // Unlike the startup check, this does not look at logged_in before saving and
                // going on.
                SessionStore.saveLogin(data.optJSONObject("user"), data.optJSONObject("shop"));
                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                goMain();
            }
            @Override public void onErr(String message, int code) { LoginActivity.this.tip.setText(message); }
        });
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the login screen from the back stack, so Back does not return to it.
        finish();
    }

    private String text(int id) {
        TextInputEditText et = findViewById(id);
        return et.getText() == null ? "" : et.getText().toString().trim();
    }
}
