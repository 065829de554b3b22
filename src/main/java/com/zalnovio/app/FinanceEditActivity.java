/*
 * Creates or edits one income or expense entry. A spinner shows the labels, and its position picks
 * the matching key to send. The date field starts as today's date. When an "id" extra is present,
 * the screen fetches the whole finance_list, finds the entry with that id and fills the form from
 * it. save turns the form into a finance_save body and finishes the activity on success.
 */
package com.zalnovio.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinanceEditActivity extends AppCompatActivity {
    private int financeId;
    private TextView tip;
    private Spinner spinnerType;
    /**
     * typeKeys and typeLabels are parallel arrays: index 0 is income and index 1 is expense, so
     * their order must stay matched.
     */
    private final String[] typeKeys = {"income", "expense"};
    private final String[] typeLabels = {"收入", "支出"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finance_edit);
        setTitle("记账");
        financeId = getIntent().getIntExtra("id", 0);
        tip = findViewById(R.id.tip);
        spinnerType = findViewById(R.id.spinnerType);

        spinnerType.setAdapter(new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_dropdown_item, typeLabels));
        // The fixed locale keeps the "yyyy-MM-dd" date independent of the device locale. Editing
        // overwrites this value with the stored date.
        setText(R.id.occurDate, new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));

        findViewById(R.id.btnSave).setOnClickListener(v -> save());

        if (financeId > 0) {
            // 编辑：从列表中找到本条
            ApiClient.getApi("finance_list", null, new ApiClient.Callback() {
                @Override public void onOk(JSONObject data) {
                    JSONArray arr = data.optJSONArray("items");
                    if (arr == null) return;
                    // This is a linear scan by id. If nothing matches, the form keeps its
                    // defaults.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o != null && o.optInt("id") == financeId) {
                            // optDouble turns a stored 12 into "12.0", and an absent amount into
                            // "0.0".
                            setText(R.id.amount, String.valueOf(o.optDouble("amount", 0)));
                            setText(R.id.category, o.optString("category"));
                            setText(R.id.occurDate, o.optString("occur_date"));
                            setText(R.id.note, o.optString("note"));
                            // Any type other than "expense" selects index 0, which is income.
                            spinnerType.setSelection("expense".equals(o.optString("type")) ? 1 : 0);
                            break;
                        }
                    }
                }
                @Override public void onErr(String message, int code) { FinanceEditActivity.this.tip.setText(message); }
            });
        }
    }

    private void save() {
        try {
            JSONObject body = new JSONObject();
            if (financeId > 0) body.put("id", financeId);
            // getSelectedItemPosition returns -1 when nothing is selected, and Math.max turns that
            // into 0, which is income.
            body.put("type", typeKeys[Math.max(0, spinnerType.getSelectedItemPosition())]);
            // An empty amount is sent as 0. Non-numeric text throws NumberFormatException, which
            // the catch below shows in tip.
            body.put("amount", Double.parseDouble(text(R.id.amount).isEmpty() ? "0" : text(R.id.amount)));
            body.put("category", text(R.id.category));
            body.put("occur_date", text(R.id.occurDate));
            body.put("note", text(R.id.note));
            tip.setText("保存中…");
            ApiClient.postApi("finance_save", body, new ApiClient.Callback() {
                @Override public void onOk(JSONObject data) {
                    Toast.makeText(FinanceEditActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                    finish();
                }
                @Override public void onErr(String message, int code) { FinanceEditActivity.this.tip.setText(message); }
            });
        } catch (Exception e) { tip.setText(e.getMessage()); }
    }

    /**
     * Returns "" for null text and trims all other input.
     */
    private String text(int rid) {
        TextInputEditText et = findViewById(rid);
        return et.getText() == null ? "" : et.getText().toString().trim();
    }
    private void setText(int rid, String value) {
        TextInputEditText et = findViewById(rid);
        et.setText(value);
    }
}
