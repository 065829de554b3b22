/*
 * One form both creates and edits a customer. An "id" extra above 0 loads the existing name, phone
 * and note from customer_get; otherwise the form starts blank. save posts customer_save and
 * includes the id only when editing, so the presence of the id is what tells an update from a new
 * record. On success the activity finishes and returns to its caller.
 */
package com.zalnovio.app;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public class CustomerEditActivity extends AppCompatActivity {
    /**
     * Any value up to 0, including a missing extra, means a new customer.
     */
    private int customerId; // <=0 新建
    private TextView tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_edit);
        setTitle("客户");
        customerId = getIntent().getIntExtra("id", 0);
        tip = findViewById(R.id.tip);

        // Fetches the existing record only when editing.
        if (customerId > 0) {
            ApiClient.getApi("customer_get", "&id=" + customerId, new ApiClient.Callback() {
                @Override public void onOk(JSONObject data) {
                    JSONObject item = data.optJSONObject("item");
                    if (item == null) return;
                    setText(R.id.name, item.optString("name"));
                    setText(R.id.phone, item.optString("phone"));
                    setText(R.id.note, item.optString("note"));
                }
                @Override public void onErr(String message, int code) { CustomerEditActivity.this.tip.setText(message); }
            });
        }

        findViewById(R.id.btnSave).setOnClickListener(v -> save());
    }

    private void save() {
        try {
            JSONObject body = new JSONObject();
            if (customerId > 0) body.put("id", customerId);
            body.put("name", text(R.id.name));
            body.put("phone", text(R.id.phone));
            body.put("note", text(R.id.note));
            // This progress text stays until an error replaces it; on success the activity
            // finishes instead.
            tip.setText("保存中…");
            ApiClient.postApi("customer_save", body, new ApiClient.Callback() {
                @Override public void onOk(JSONObject data) {
                    Toast.makeText(CustomerEditActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                    finish();
                }
                @Override public void onErr(String message, int code) { CustomerEditActivity.this.tip.setText(message); }
            });
        } catch (Exception e) { tip.setText(e.getMessage()); }
    }

    private String text(int id) {
        TextInputEditText et = findViewById(id);
        // Returns "" for null text and trims all other input.
        return et.getText() == null ? "" : et.getText().toString().trim();
    }
    private void setText(int id, String value) {
        TextInputEditText et = findViewById(id);
        et.setText(value);
    }
}
