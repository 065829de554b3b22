package com.zalnovio.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.ApiClient;
import com.zalnovio.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The three list tabs: fragment_list with one item_simple row per item of an api.php list action.
 * btnAdd opens the edit screen with no id and a row opens it with extra "id"; the search field is
 * hidden unless a tab shows it.
 */
abstract class SimpleListFragment extends Fragment {
    /**
     * items and rows are parallel lists: index i in both is the same record, so a clicked row's
     * position picks the JSON it came from.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter adapter;
    protected EditText search;

    abstract String action();
    abstract String title(JSONObject o);
    abstract String subtitle(JSONObject o);
    abstract Class<?> editor();

    /** Extra query for the list action, already encoded and starting with "&"; none by default. */
    String query() { return null; }

    /**
     * The editor gets the record's "id". optInt gives 0 when the record has none.
     */
    void open(JSONObject o) {
        Intent i = new Intent(getActivity(), editor());
        i.putExtra("id", o.optInt("id"));
        startActivity(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        // search is set here, so a subclass may use it only after calling super.onCreateView.
        search = v.findViewById(R.id.search);
        search.setVisibility(View.GONE);
        // The adapter reads rows directly, so load must change that same list in place and then
        // notify it.
        adapter = new SimpleAdapter(requireContext(), rows, R.layout.item_simple,
            new String[]{"title", "subtitle"}, new int[]{R.id.title, R.id.subtitle});
        ListView list = v.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, pos, id) -> open(items.get(pos)));
        // No "id" extra is how the edit screen is opened for a new record.
        v.findViewById(R.id.btnAdd).setOnClickListener(b -> startActivity(new Intent(getActivity(), editor())));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading in onResume shows what an edit screen saved on return.
        load();
    }

    /**
     * query() is read on every call, so the current search text applies.
     */
    void load() {
        ApiClient.getApi(action(), query(), new ApiClient.Callback() {
            @Override public void onOk(JSONObject data) {
                // The old list is cleared only on success, so a failed request leaves the previous
                // rows showing.
                items.clear();
                rows.clear();
                // A missing "items" array gives an empty list, and entries that are not objects
                // are skipped.
                JSONArray arr = data.optJSONArray("items");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o == null) continue;
                    items.add(o);
                    Map<String, String> row = new HashMap<>();
                    row.put("title", title(o));
                    row.put("subtitle", subtitle(o));
                    rows.add(row);
                }
                adapter.notifyDataSetChanged();
            }
            @Override public void onErr(String message, int code) {
                // When the fragment is detached, the error is not shown.
                if (getContext() != null) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
