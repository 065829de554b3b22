/*
 * Shows the shop name and a greeting from SessionStore, then fetches the api.php dashboard action
 * and writes each figure into its stat view as a label, a newline and the value, for example
 * 结余\n179.5. The figures load when the view is created and again each time the refresh button is
 * pressed.
 */
package com.zalnovio.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.ApiClient;
import com.zalnovio.app.R;
import com.zalnovio.app.SessionStore;

import org.json.JSONObject;

/** The shop's home page: its name, a greeting and four figures from api.php "dashboard". */
public class HomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        ((TextView) v.findViewById(R.id.homeTitle)).setText(SessionStore.shopName());
        ((TextView) v.findViewById(R.id.homeSub)).setText("你好，" + SessionStore.displayName());
        v.findViewById(R.id.refresh).setOnClickListener(b -> load());
        load();
        return v;
    }

    private void load() {
        ApiClient.getApi("dashboard", null, new ApiClient.Callback() {
            @Override public void onOk(JSONObject data) {
                // The reply may come after the view is destroyed, for instance after a tab switch;
                // getView() is then null and the figures are dropped.
                View v = getView();
                if (v == null) return;
                ((TextView) v.findViewById(R.id.statCust)).setText("客户\n" + data.optString("customers"));
                ((TextView) v.findViewById(R.id.statOpen)).setText("进行中工单\n" + data.optString("open_orders"));
                ((TextView) v.findViewById(R.id.statIncome)).setText("收入\n" + data.optString("income"));
                ((TextView) v.findViewById(R.id.statBalance)).setText("结余\n" + data.optString("balance"));
            }
            @Override public void onErr(String message, int code) {
                // A detached fragment has no context, so the error is then not shown.
                if (getContext() != null) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
