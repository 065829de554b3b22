/*
 * Edits an existing repair order or creates a new one by chaining server calls. The customer list
 * loads first; then either the existing order loads (when the intent carries a positive id) or the
 * vehicles of the selected customer load. Each customer selection reloads that customer's
 * vehicles, and the runnable kept in selectOrderVehicle reselects the loaded order's vehicle after
 * each such load. The customers and vehicles lists hold the JSON rows behind the two spinners at
 * the same indexes, so save can turn spinner positions back into ids. Saving posts the form and
 * closes the screen on success, and server error text goes to the tip view.
 */
package com.zalnovio.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderEditActivity extends AppCompatActivity {

    /**
     * Zero, the default when the intent has no "id" extra, means a new order. Only a positive
     * value is loaded and sent as the id on save.
     */
    private int orderId;
    private Spinner spinnerCustomer;
    private Spinner spinnerVehicle;
    private Spinner spinnerStatus;
    private final List<JSONObject> customers = new ArrayList<>();
    private final List<JSONObject> vehicles = new ArrayList<>();
    /**
     * These are parallel arrays: the spinner shows statusLabels, and the same position in
     * statusKeys is the value read from and sent to the server.
     */
    private final String[] statusKeys = {"open", "done", "cancelled"};
    private final String[] statusLabels = {"进行中", "已完工", "已取消"};
    private TextView tip;
    /** Selects the loaded order's vehicle; every vehicle load runs it once loadOrder has set it. */
    private Runnable selectOrderVehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_edit);
        setTitle("工单");
        orderId = getIntent().getIntExtra("id", 0);
        tip = findViewById(R.id.tip);
        spinnerCustomer = findViewById(R.id.spinnerCustomer);
        spinnerVehicle = findViewById(R.id.spinnerVehicle);
        spinnerStatus = findViewById(R.id.spinnerStatus);
        spinnerStatus.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, statusLabels));
        // Runs on each customer selection, including the one made in loadOrder. Until an order is
        // loaded, selectOrderVehicle is null and the vehicle spinner keeps its first entry.
        spinnerCustomer.setOnItemSelectedListener(new SimpleSelected() {
            @Override
            void onSelected(int pos) {
                loadVehiclesForSelectedCustomer(selectOrderVehicle);
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        loadCustomersThenMaybeOrder();
    }

    /**
     * The customer fetch must finish before an order is applied, because loadOrder finds its
     * customer by index in customers.
     */
    private void loadCustomersThenMaybeOrder() {
        ApiClient.getApi("customer_list", null, new ApiClient.Callback() {
            @Override
            public void onOk(JSONObject data) {
                customers.clear();
                JSONArray arr = data.optJSONArray("items");
                List<String> names = new ArrayList<>();
                if (arr != null) {
                    // Null entries are skipped for both lists at once, which keeps customers and
                    // the spinner labels aligned by position.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o != null) {
                            customers.add(o);
                            names.add(o.optString("name") + " (" + o.optString("phone") + ")");
                        }
                    }
                }
                spinnerCustomer.setAdapter(new ArrayAdapter<>(OrderEditActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, names));
                // For a new order with at least one customer, this loads the vehicles of the
                // currently selected customer. With no customers, the vehicle spinner is never
                // given an adapter here.
                if (orderId > 0) loadOrder();
                else if (!customers.isEmpty()) loadVehiclesForSelectedCustomer();
            }

            @Override
            public void onErr(String message, int code) {
                tip.setText(message);
            }
        });
    }

    private void loadOrder() {
        ApiClient.getApi("order_get", "&id=" + orderId, new ApiClient.Callback() {
            @Override
            public void onOk(JSONObject data) {
                JSONObject item = data.optJSONObject("item");
                if (item == null) return;
                setText(R.id.fault, item.optString("fault_desc"));
                // Amounts are shown as doubles, so a labor fee of 50 appears as "50.0".
                setText(R.id.labor, String.valueOf(item.optDouble("labor_fee", 0)));
                setText(R.id.paid, String.valueOf(item.optDouble("paid_amount", 0)));
                // A missing or unknown status matches no key and leaves the status spinner where
                // it was.
                String st = item.optString("status", "open");
                for (int i = 0; i < statusKeys.length; i++) {
                    if (statusKeys[i].equals(st)) {
                        spinnerStatus.setSelection(i);
                    }
                }
                int vid = item.optInt("vehicle_id");
                // Vehicle selection must wait for that customer's vehicles to arrive, so it runs
                // as a callback after the vehicle adapter is set, also by the loads that the
                // customer selection below starts, which would otherwise leave the first vehicle.
                selectOrderVehicle = () -> {
                    for (int i = 0; i < vehicles.size(); i++) {
                        if (vehicles.get(i).optInt("id") == vid) {
                            spinnerVehicle.setSelection(i);
                            break;
                        }
                    }
                };
                // A customer id that is not in the loaded list leaves the current customer
                // selected, and vehicles then load for that customer instead.
                int cid = item.optInt("customer_id");
                for (int i = 0; i < customers.size(); i++) {
                    if (customers.get(i).optInt("id") == cid) {
                        spinnerCustomer.setSelection(i);
                        break;
                    }
                }
                // Loads right away instead of waiting for the listener, passing the selector so
                // the order's vehicle is chosen once that customer's list arrives.
                loadVehiclesForSelectedCustomer(selectOrderVehicle);
            }

            @Override
            public void onErr(String message, int code) {
                tip.setText(message);
            }
        });
    }

    private void loadVehiclesForSelectedCustomer() {
        loadVehiclesForSelectedCustomer(null);
    }

    /**
     * Fetches the vehicles of the customer at the spinner's current position and rebuilds the
     * vehicle spinner. The after runnable runs only on a successful fetch, once the new adapter is
     * set.
     */
    private void loadVehiclesForSelectedCustomer(Runnable after) {
        int pos = spinnerCustomer.getSelectedItemPosition();
        // An invalid position, such as -1 when there are no customers, empties the vehicle list
        // and spinner without calling the server or running after.
        if (pos < 0 || pos >= customers.size()) {
            vehicles.clear();
            spinnerVehicle.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>()));
            return;
        }
        int cid = customers.get(pos).optInt("id");
        ApiClient.getApi("customer_get", "&id=" + cid, new ApiClient.Callback() {
            @Override
            public void onOk(JSONObject data) {
                // The list is cleared only on success, so a failed fetch leaves the previous
                // customer's vehicles showing.
                vehicles.clear();
                List<String> names = new ArrayList<>();
                JSONArray arr = data.optJSONArray("vehicles");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o != null) {
                            vehicles.add(o);
                            names.add(o.optString("plate_no") + " · " + o.optString("brand"));
                        }
                    }
                }
                spinnerVehicle.setAdapter(new ArrayAdapter<>(OrderEditActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, names));
                if (after != null) after.run();
            }

            @Override
            public void onErr(String message, int code) {
                tip.setText(message);
            }
        });
    }

    /**
     * Both positions must index into their backing lists. A customer with no vehicles gives an
     * empty vehicle spinner, so saving stops at this check.
     */
    private void save() {
        int cPos = spinnerCustomer.getSelectedItemPosition();
        int vPos = spinnerVehicle.getSelectedItemPosition();
        if (cPos < 0 || cPos >= customers.size() || vPos < 0 || vPos >= vehicles.size()) {
            tip.setText("请选择客户和车辆（客户需先添加车辆）");
            return;
        }
        try {
            JSONObject body = new JSONObject();
            if (orderId > 0) body.put("id", orderId);
            body.put("customer_id", customers.get(cPos).optInt("id"));
            body.put("vehicle_id", vehicles.get(vPos).optInt("id"));
            body.put("fault_desc", text(R.id.fault));
            body.put("labor_fee", parseDouble(text(R.id.labor)));
            body.put("paid_amount", parseDouble(text(R.id.paid)));
            // Math.max turns position -1 into 0, so the first status key is sent.
            body.put("status", statusKeys[Math.max(0, spinnerStatus.getSelectedItemPosition())]);
            body.put("parts", new JSONArray());
            tip.setText("保存中…");
            ApiClient.postApi("order_save", body, new ApiClient.Callback() {
                @Override
                public void onOk(JSONObject data) {
                    Toast.makeText(OrderEditActivity.this, "工单已保存", Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onErr(String message, int code) {
                    tip.setText(message);
                }
            });
        } catch (Exception e) {
            // Catches JSON errors raised while building the body. For example, a fee typed as
            // "NaN" parses to NaN, and JSONObject.put rejects it.
            tip.setText(e.getMessage());
        }
    }

    /**
     * Text that cannot be parsed gives 0, so an empty field is sent as 0, while "12.5" is sent as
     * 12.5.
     */
    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private String text(int rid) {
        TextInputEditText et = findViewById(rid);
        // A null Editable reads as "", and surrounding spaces are trimmed.
        return et.getText() == null ? "" : et.getText().toString().trim();
    }

    private void setText(int rid, String v) {
        TextInputEditText et = findViewById(rid);
        et.setText(v);
    }

    /**
     * Turns the two-method listener into a single position callback; nothing-selected events are
     * ignored.
     */
    private abstract static class SimpleSelected implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onSelected(position);
        }

        abstract void onSelected(int position);
    }
}
