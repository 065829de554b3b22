/*
 * Shows one customer and that customer's vehicles, for the id passed in the "id" extra (0 when the
 * extra is absent). load asks customer_get for the record and fills the title, subtitle and
 * vehicle list. It runs on every resume, so changes saved in the edit screen appear on return.
 * Adding a vehicle posts its plate with the customer id and then reloads the data. All errors are
 * shown in the tip view.
 */
package com.zalnovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerDetailActivity extends AppCompatActivity {
    private int customerId;
    private TextView tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_detail);
        customerId = getIntent().getIntExtra("id", 0);
        tip = findViewById(R.id.tip);

        findViewById(R.id.btnEdit).setOnClickListener(v -> {
            Intent i = new Intent(this, CustomerEditActivity.class);
            i.putExtra("id", customerId);
            startActivity(i);
        });
        findViewById(R.id.btnAddVehicle).setOnClickListener(v -> addVehicle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the data after returning from
        // CustomerEditActivity or another screen.
        load();
    }

    private void load() {
        ApiClient.getApi("customer_get", "&id=" + customerId, new ApiClient.Callback() {
            @Override public void onOk(JSONObject data) {
                JSONObject item = data.optJSONObject("item");
                // Without an item, every view keeps its previous text, including the vehicle list.
                if (item == null) return;
                ((TextView) findViewById(R.id.detailTitle)).setText(item.optString("name"));
                ((TextView) findViewById(R.id.detailSub)).setText(item.optString("phone") + "\n" + item.optString("note"));

                JSONArray vehicles = data.optJSONArray("vehicles");
                StringBuilder sb = new StringBuilder();
                if (vehicles == null || vehicles.length() == 0) {
                    sb.append("暂无车辆");
                } else {
                    for (int i = 0; i < vehicles.length(); i++) {
                        JSONObject v = vehicles.optJSONObject(i);
                        // Entries that are not objects are skipped.
                        if (v == null) continue;
                        // Every entry after the first starts on a new line, as in "A1 · Brand
                        // Model".
                        if (sb.length() > 0) sb.append("\n");
                        sb.append(v.optString("plate_no")).append(" · ")
                            .append(v.optString("brand")).append(" ").append(v.optString("model"));
                    }
                }
                ((TextView) findViewById(R.id.vehicleList)).setText(sb.toString());
            }
            @Override public void onErr(String message, int code) {
                CustomerDetailActivity.this.tip.setText(message);
            }
        });
    }

    private void addVehicle() {
        TextInputEditText plate = findViewById(R.id.plate);
        // The text is trimmed, so a plate made only of spaces counts as empty.
        String p = plate.getText() == null ? "" : plate.getText().toString().trim();
        if (p.isEmpty()) { tip.setText("请填写车牌"); return; }
        try {
            JSONObject body = new JSONObject();
            body.put("customer_id", customerId);
            body.put("plate_no", p);
            ApiClient.postApi("vehicle_save", body, new ApiClient.Callback() {
                @Override public void onOk(JSONObject data) {
                    Toast.makeText(CustomerDetailActivity.this, "车辆已添加", Toast.LENGTH_SHORT).show();
                    // The field is cleared and the data reloaded, so the new vehicle appears in
                    // the list.
                    plate.setText("");
                    load();
                }
                @Override public void onErr(String message, int code) { CustomerDetailActivity.this.tip.setText(message); }
            });
        } catch (Exception e) { tip.setText(e.getMessage()); }
    }
}
