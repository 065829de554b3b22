package com.zalnovio.app.ui;

import com.zalnovio.app.FinanceEditActivity;

import org.json.JSONObject;

/** Income and expense records. */
public class FinanceFragment extends SimpleListFragment {
    @Override String action() { return "finance_list"; }
    @Override Class<?> editor() { return FinanceEditActivity.class; }

    @Override String title(JSONObject o) {
        // Labels as FinanceEditActivity shows them: anything but "expense" is income there too.
        return ("expense".equals(o.optString("type")) ? "支出 " : "收入 ") + o.optString("amount");
    }

    /**
     * The parts are joined with single spaces even when one is empty, e.g. "2026-12-01 维修 工单".
     */
    @Override String subtitle(JSONObject o) {
        return o.optString("occur_date") + " " + o.optString("category") + " " + o.optString("note");
    }
}
