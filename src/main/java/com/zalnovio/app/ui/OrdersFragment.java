package com.zalnovio.app.ui;

import com.zalnovio.app.OrderEditActivity;

import org.json.JSONObject;

/** Work orders: plate and customer, then status, labour fee and amount paid. */
public class OrdersFragment extends SimpleListFragment {
    @Override String action() { return "order_list"; }
    @Override String title(JSONObject o) { return o.optString("plate_no") + " · " + o.optString("customer_name"); }
    @Override Class<?> editor() { return OrderEditActivity.class; }

    @Override String subtitle(JSONObject o) {
        // Labels as OrderEditActivity shows them; an unknown status reads as open, as it does there.
        String st;
        // A missing status gives "" from optString and so falls to the default.
        switch (o.optString("status")) {
            case "done": st = "已完工"; break;
            case "cancelled": st = "已取消"; break;
            default: st = "进行中";
        }
        // The amounts appear as the server sends them, e.g. "已完工 · 工时费 200 · 已付 150". A missing
        // key leaves an empty number.
        return st + " · 工时费 " + o.optString("labor_fee") + " · 已付 " + o.optString("paid_amount");
    }
}
