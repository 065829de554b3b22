/*
 * Robolectric tests of MainActivity's bottom navigation and the tabs it hosts, each run as a newly
 * registered shop with records saved straight through the API. The helpers select a tab and run
 * the queued fragment change, wait until a list holds a given number of rows, and read a row's map
 * from the adapter. The tests check which fragment each tab shows, customer search and opening a
 * row, the row and home texts built from saved records, and logout.
 */
package com.zalnovio.app;

import static com.zalnovio.app.Screens.await;
import static com.zalnovio.app.Screens.next;
import static com.zalnovio.app.Screens.save;
import static com.zalnovio.app.Screens.start;
import static com.zalnovio.app.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalnovio.app.ui.CustomersFragment;
import com.zalnovio.app.ui.FinanceFragment;
import com.zalnovio.app.ui.HomeFragment;
import com.zalnovio.app.ui.MeFragment;
import com.zalnovio.app.ui.OrdersFragment;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by open(), which every test calls before the tab helpers use it.
     */
    private MainActivity main;

    private MainActivity open(String shopName) throws Exception {
        Screens.registerShop(shopName);
        main = start(MainActivity.class, null);
        return main;
    }

    private Fragment tab(int navId) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(navId);
        // Idling the main looper runs the fragment transaction that the tab change queued, so the
        // container holds the new fragment.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private ListView list(int navId, int rows) {
        ListView list = tab(navId).requireView().findViewById(R.id.list);
        // Lists load in onResume through a request, so the row count is awaited.
        await(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    private static String row(ListView list, int pos, String key) {
        // Each adapter item is the map SimpleListFragment built, keyed title and subtitle.
        return ((Map<?, ?>) list.getAdapter().getItem(pos)).get(key).toString();
    }

    @Test
    public void eachTabOpensItsFragment() throws Exception {
        open("店");
        assertTrue(tab(R.id.nav_home) instanceof HomeFragment);
        assertTrue(tab(R.id.nav_customers) instanceof CustomersFragment);
        assertTrue(tab(R.id.nav_orders) instanceof OrdersFragment);
        assertTrue(tab(R.id.nav_finance) instanceof FinanceFragment);
        assertTrue(tab(R.id.nav_me) instanceof MeFragment);
    }

    @Test
    public void customerSearchNarrowsListAndRowOpensDetail() throws Exception {
        open("店");
        save("customer_save", "{name: '张三', phone: '13800000001'}");
        int li = save("customer_save", "{name: '李四', phone: '13900000002'}");
        ListView list = list(R.id.nav_customers, 2);
        // Rows keep the server's order, so the first saved customer is row 0.
        assertEquals("13800000001", row(list, 0, "subtitle"));

        ((EditText) main.findViewById(R.id.search)).setText("李 ");
        // The trailing space is trimmed, and 李 matches only 李四.
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("李四", row(list, 0, "title"));
        list.performItemClick(null, 0, 0);
        // Robolectric records the started intent without starting it, so the target and extra can
        // be read.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(li, detail.getIntExtra("id", 0));
    }

    @Test
    public void listsAndHomeFiguresShowStoredRecords() throws Exception {
        open("店");
        int c = save("customer_save", "{name: '王五'}");
        int v = save("vehicle_save", "{customer_id: " + c + ", plate_no: '京A12345'}");
        save("order_save", "{customer_id: " + c + ", vehicle_id: " + v + ", labor_fee: 200, paid_amount: 150, status: 'done'}");
        // This order has no fee or payment, so it stores 0 for both, and because it is open it
        // counts on the home page.
        save("order_save", "{customer_id: " + c + ", vehicle_id: " + v + ", status: 'open'}");
        save("finance_save", "{type: 'income', amount: 300, category: '维修', occur_date: '2026-12-01', note: '工单'}");
        save("finance_save", "{type: 'expense', amount: 120.5, category: '配件', occur_date: '2026-12-02', note: ''}");

        ListView orders = list(R.id.nav_orders, 2);
        assertEquals("京A12345 · 王五", row(orders, 0, "title"));
        // The fees are stored as numbers, yet they read 200 and 150 here, with no decimal part.
        assertEquals("已完工 · 工时费 200 · 已付 150", row(orders, 0, "subtitle"));
        assertEquals("进行中 · 工时费 0 · 已付 0", row(orders, 1, "subtitle"));
        ListView finance = list(R.id.nav_finance, 2);
        assertEquals("收入 300", row(finance, 0, "title"));
        assertEquals("支出 120.5", row(finance, 1, "title"));
        assertEquals("2026-12-01 维修 工单", row(finance, 0, "subtitle"));

        tab(R.id.nav_home);
        // The balance is income minus expense: 300 − 120.5 = 179.5; awaiting it also waits for the
        // dashboard reply.
        await(() -> text(main, R.id.statBalance).equals("结余\n179.5"));
        assertEquals("客户\n1", text(main, R.id.statCust));
        // Only the open order counts; the done one does not.
        assertEquals("进行中工单\n1", text(main, R.id.statOpen));
        assertEquals("收入\n300", text(main, R.id.statIncome));
        assertEquals("店", text(main, R.id.homeTitle));
    }

    @Test
    public void logoutClearsSessionAndNextStartStaysOnLogin() throws Exception {
        open("修车铺");
        tab(R.id.nav_me);
        assertEquals("店长", text(main, R.id.meTitle));
        assertEquals("修车铺 · 管理员", text(main, R.id.meSub));
        assertEquals("版本 1.0", text(main, R.id.versionInfo));

        main.findViewById(R.id.btnLogout).performClick();
        // Logout starts LoginActivity, finishes MainActivity and leaves no session.
        assertTrue(next(main) instanceof LoginActivity);
        assertTrue(main.isFinishing());
        assertFalse(SessionStore.isLoggedIn());
        LoginActivity login = start(LoginActivity.class, null);
        Screens.settle();
        // After settle lets any reply arrive, the fresh login screen has started nothing, so it
        // stayed on its form.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
