/*
 * Robolectric tests of the customer, order and finance edit screens and the customer detail
 * screen. Each test creates a record on a screen and saves it. It then waits for the screen to
 * finish and reads the new id from the list action. Finally it reopens the screen with that id to
 * check the loaded fields, edits the record and checks the result. Records from earlier tests stay
 * on the server in memory, but each test runs as a newly registered shop, whose lists hold only
 * its own records.
 */
package com.zalnovio.app;

import static com.zalnovio.app.Screens.await;
import static com.zalnovio.app.Screens.reply;
import static com.zalnovio.app.Screens.save;
import static com.zalnovio.app.Screens.start;
import static com.zalnovio.app.Screens.text;
import static com.zalnovio.app.Screens.type;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditActivitiesTest {
    @Before
    public void logIn() throws Exception {
        Screens.registerShop("店");
    }

    private static Intent withId(Class<?> cls, int id) {
        return new Intent().setClassName("com.zalnovio.app", cls.getName()).putExtra("id", id);
    }

    /**
     * A successful save finishes the activity, so waiting for isFinishing also waits for the
     * reply; a refused save leaves the screen open and await fails after 500 rounds of about 10
     * ms.
     */
    private static void saveAndClose(Activity a) {
        a.findViewById(R.id.btnSave).performClick();
        await(a::isFinishing);
    }

    /**
     * reply() fails the test on onErr; the result is null when the answer has no items array.
     */
    private static JSONArray items(String action) {
        return reply(cb -> ApiClient.getApi(action, null, cb)).optJSONArray("items");
    }

    @Test
    public void customerIsCreatedEditedAndGetsVehicleOnDetail() throws Exception {
        CustomerEditActivity create = start(CustomerEditActivity.class, null);
        type(create, R.id.name, "赵六");
        type(create, R.id.phone, "13700000000");
        saveAndClose(create);
        // Row 0 is the one customer this shop has.
        int id = items("customer_list").getJSONObject(0).getInt("id");

        CustomerEditActivity edit = start(CustomerEditActivity.class, withId(CustomerEditActivity.class, id));
        // The record loads through a request, so the name is awaited before the note is typed.
        await(() -> text(edit, R.id.name).equals("赵六"));
        type(edit, R.id.note, "老客户");
        saveAndClose(edit);

        CustomerDetailActivity detail = start(CustomerDetailActivity.class, withId(CustomerDetailActivity.class, id));
        await(() -> text(detail, R.id.detailTitle).equals("赵六"));
        assertEquals("13700000000\n老客户", text(detail, R.id.detailSub));
        assertEquals("暂无车辆", text(detail, R.id.vehicleList));
        detail.findViewById(R.id.btnAddVehicle).performClick();
        // An empty plate is refused by the screen itself, so the tip is checked without waiting.
        assertEquals("请填写车牌", text(detail, R.id.tip));
        type(detail, R.id.plate, "沪B00001");
        detail.findViewById(R.id.btnAddVehicle).performClick();
        await(() -> text(detail, R.id.vehicleList).startsWith("沪B00001"));
    }

    @Test
    public void orderIsCreatedAndEditedWithItsOwnCustomerAndVehicle() throws Exception {
        // The two customers give the spinner two entries: position 0 is 无车, which has no vehicle,
        // and 1 is 车主, whose vehicles 粤A1 and 粤A2 sit at positions 0 and 1.
        save("customer_save", "{name: '无车'}");
        int owner = save("customer_save", "{name: '车主'}");
        save("vehicle_save", "{customer_id: " + owner + ", plate_no: '粤A1'}");
        int second = save("vehicle_save", "{customer_id: " + owner + ", plate_no: '粤A2'}");

        OrderEditActivity create = start(OrderEditActivity.class, null);
        Spinner customer = create.findViewById(R.id.spinnerCustomer);
        Spinner vehicle = create.findViewById(R.id.spinnerVehicle);
        await(() -> customer.getCount() == 2);
        // settle lets pending replies arrive before save is pressed with 无车 still selected.
        Screens.settle();
        create.findViewById(R.id.btnSave).performClick();
        assertEquals("请选择客户和车辆（客户需先添加车辆）", text(create, R.id.tip));
        customer.setSelection(1);
        await(() -> vehicle.getCount() == 2);
        vehicle.setSelection(1);
        type(create, R.id.fault, "刹车异响");
        type(create, R.id.labor, "200");
        saveAndClose(create);
        int id = items("order_list").getJSONObject(0).getInt("id");

        OrderEditActivity edit = start(OrderEditActivity.class, withId(OrderEditActivity.class, id));
        await(() -> text(edit, R.id.fault).equals("刹车异响"));
        Screens.settle();
        assertEquals(1, ((Spinner) edit.findViewById(R.id.spinnerCustomer)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) edit.findViewById(R.id.spinnerVehicle)).getSelectedItemPosition());
        ((Spinner) edit.findViewById(R.id.spinnerStatus)).setSelection(1);
        type(edit, R.id.paid, "150");
        saveAndClose(edit);

        // The id goes in the query string, which the server copies into the request fields.
        JSONObject item = reply(cb -> ApiClient.getApi("order_get", "&id=" + id, cb)).getJSONObject("item");
        assertEquals(owner, item.getInt("customer_id"));
        assertEquals(second, item.getInt("vehicle_id"));
        assertEquals("done", item.getString("status"));
        // The fees come back as numbers, so a delta of 0 demands exactly 200 and 150.
        assertEquals(200, item.getDouble("labor_fee"), 0);
        assertEquals(150, item.getDouble("paid_amount"), 0);
    }

    @Test
    public void expenseIsAddedAndOpensForEditWithItsFields() throws Exception {
        FinanceEditActivity add = start(FinanceEditActivity.class, null);
        ((Spinner) add.findViewById(R.id.spinnerType)).setSelection(1);
        // Position 1 of spinnerType is the expense type, as the stored type checked below
        // confirms.
        type(add, R.id.amount, "88.5");
        type(add, R.id.occurDate, "2026-12-01");
        type(add, R.id.note, "机油");
        saveAndClose(add);
        int id = items("finance_list").getJSONObject(0).getInt("id");

        FinanceEditActivity edit = start(FinanceEditActivity.class, withId(FinanceEditActivity.class, id));
        await(() -> text(edit, R.id.amount).equals("88.5"));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.spinnerType)).getSelectedItemPosition());
        assertEquals("2026-12-01", text(edit, R.id.occurDate));
        assertEquals("机油", text(edit, R.id.note));
        type(edit, R.id.amount, "90");
        saveAndClose(edit);

        JSONObject saved = items("finance_list").getJSONObject(0);
        assertEquals("expense", saved.getString("type"));
        assertEquals(90, saved.getDouble("amount"), 0);
        // Saving the reopened record updated it rather than adding a second one.
        assertEquals(1, items("finance_list").length());
    }
}
