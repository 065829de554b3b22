/*
 * Lists customers on the shared list screen, each row showing the name over the phone, and reveals
 * the search field so that every edit reloads the list filtered by the trimmed text. A tapped row
 * opens CustomerDetailActivity with the row's id instead of the edit screen, while the add button
 * still starts CustomerEditActivity through editor().
 */
package com.zalnovio.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.app.CustomerDetailActivity;
import com.zalnovio.app.CustomerEditActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Customer list; the search field narrows it by name or phone. */
public class CustomersFragment extends SimpleListFragment {
    @Override String action() { return "customer_list"; }
    @Override String title(JSONObject o) { return o.optString("name"); }
    @Override String subtitle(JSONObject o) { return o.optString("phone"); }
    @Override Class<?> editor() { return CustomerEditActivity.class; }

    @Override String query() {
        // Trimming turns a field of only spaces into a request for the whole list, since null adds
        // no query; "李 " is sent as q=李, percent-encoded as UTF-8.
        String q = search.getText().toString().trim();
        return q.isEmpty() ? null : "&q=" + URLEncoder.encode(q, StandardCharsets.UTF_8);
    }

    @Override void open(JSONObject o) {
        Intent i = new Intent(getActivity(), CustomerDetailActivity.class);
        i.putExtra("id", o.optInt("id"));
        startActivity(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The base onCreateView hides the field, so it can only be shown after super returns.
        search.setVisibility(View.VISIBLE);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Clearing the field also reloads, which gives back the full list.
            @Override public void afterTextChanged(Editable s) { load(); }
        });
        return v;
    }
}
