/*
 * Drives the refill classes directly on a bare AppCompatActivity rather than through the app's
 * screens. A data-service server is started before each test and stopped after it. history fetches
 * a route from the v7 base through RestClient.GetData and parses the JSON into Orders with Gson,
 * so one server's data feeds the adapter tests and the order-posting check. For Pharmacy and
 * DeviceRegistration, execute().get() blocks until the background work ends, and a main-looper
 * idle then applies its UI result.
 */
package com.elvera.wellspanmobileapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvera.wellspanmobileapp.Adapters.RefillHistoryAdapter;
import com.elvera.wellspanmobileapp.Data.DeviceRegistration;
import com.elvera.wellspanmobileapp.Data.Pharmacy;
import com.elvera.wellspanmobileapp.Helpers.RxControlHelper;
import com.elvera.wellspanmobileapp.Models.Device;
import com.elvera.wellspanmobileapp.Models.Order;
import com.elvera.wellspanmobileapp.Models.Refill;
import com.elvera.wellspanmobileapp.Views.EmptyRecyclerView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubs.dataservice.DataServiceServer;

/** The shell's refill pieces and device registration against the data-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RefillDataServiceTest
{
    private DataServiceServer server;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws IOException
    {
        server = DataServiceServer.start();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private ArrayList<Order> history(int route, String id)
    {
        // The URL is the v7 base, then the route string, then the id; for example,
        // rx_refill_history followed by "1001".
        String json = new RestClient(activity).GetData(activity.getString(R.string.data_service_provider_v7) + activity.getString(route) + id);
        return new Gson().fromJson(json, new TypeToken<ArrayList<Order>>() {}.getType());
    }

    @Test
    public void pharmacySpinnerIsSortedByNameWithPlaceholderFirst() throws Exception
    {
        Spinner spinner = new Spinner(activity);
        // The get waits for the fetch; the idle then lets the adapter be set on the main thread.
        new Pharmacy(activity, spinner, null).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        SpinnerAdapter adapter = spinner.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            shown.add(((com.elvera.wellspanmobileapp.Models.Pharmacy) adapter.getItem(i)).Property);
        assertEquals(Arrays.asList("[Select Pharmacy]", "Apple Hill Pharmacy", "Ephrata Pharmacy",
                "Gettysburg Pharmacy", "York Hospital Pharmacy"), shown);

        // With the server stopped, the fetch fails and the task shows an alert with
        // pharmacy_error_message instead of filling the spinner.
        server.stop();
        new Pharmacy(activity, new Spinner(activity), null).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.pharmacy_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A new server is started so tearDown's stop acts on a running one.
        server = DataServiceServer.start();
    }

    @Test
    public void rxRowsRejectAnEmptyNumberAndCollectTheFilledOnes()
    {
        LinearLayout form = new LinearLayout(activity);
        LinearLayout rows = new LinearLayout(activity);
        // The rows container gets the prescription-rows id. validateRxNumbers is handed the outer
        // form, while GetRefills reads the container directly.
        rows.setId(R.id.llPrescriptionRefills);
        form.addView(rows);
        rows.addView(RxControlHelper.CreateRxLayout(form, activity, ""));
        rows.addView(RxControlHelper.CreateRxLayout(form, activity, "6012345"));
        // The first row's first child is the input wrapper around the empty number.
        TextInputLayout blank = (TextInputLayout) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);

        // One empty row fails the whole check and puts the required error on that row. GetRefills
        // still returns only the one filled number.
        assertFalse(RxControlHelper.validateRxNumbers(form));
        assertEquals(activity.getString(R.string.validation_rxnumber_required), blank.getError());
        ArrayList<Refill> refills = RxControlHelper.GetRefills(rows);
        assertEquals(1, refills.size());
        assertEquals("6012345", refills.get(0).Number);

        // Surrounding spaces are trimmed, so " 6012346 " becomes "6012346". Validation then
        // passes, the error clears, and this row comes first in the result.
        blank.getEditText().setText(" 6012346 ");
        assertTrue(RxControlHelper.validateRxNumbers(form));
        assertNull(blank.getError());
        assertEquals("6012346", RxControlHelper.GetRefills(rows).get(0).Number);
    }

    @Test
    public void historyCardOpensDetailsWithDatePatientPharmacyAndRefillNotes()
    {
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.refill_container);
        EmptyRecyclerView list = new EmptyRecyclerView(activity, null);
        list.setLayoutManager(new LinearLayoutManager(activity));
        TextView empty = new TextView(activity);
        container.addView(list);
        container.addView(empty);
        activity.setContentView(container);
        list.setEmptyView(empty);

        // Id 9999 returns no orders, so the empty view shows. Id 1001 returns orders, which hides
        // it once laid out.
        list.setAdapter(new RefillHistoryAdapter(activity, history(R.string.rx_refill_history, "9999")));
        assertEquals(View.VISIBLE, empty.getVisibility());
        list.setAdapter(new RefillHistoryAdapter(activity, history(R.string.rx_refill_history, "1001")));
        // Idling lets the RecyclerView lay out its first card before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, empty.getVisibility());
        View card = list.getChildAt(0);
        assertEquals("In Progress", ((TextView) card.findViewById(R.id.refill_history_status)).getText().toString());

        // Clicking the card opens the details inside the activity; the idle lets that complete
        // before the detail views are looked up.
        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The date text keeps a leading space before the month.
        assertEquals(" Nov 15, 2023", ((TextView) activity.findViewById(R.id.refill_order_date)).getText().toString());
        assertEquals("Jane Doe", ((TextView) activity.findViewById(R.id.refill_details_patient)).getText().toString());
        assertEquals("Ephrata Pharmacy", ((TextView) activity.findViewById(R.id.refill_pharmacy)).getText().toString());
        RecyclerView cards = activity.findViewById(R.id.cardList);
        // Each refill of the order gets its own card. Only the second refill has a note, so the
        // first card hides its note label.
        assertEquals(2, cards.getChildCount());
        TextView note = cards.getChildAt(1).findViewById(R.id.rx_note);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("No refills left: the pharmacy has asked your doctor.", note.getText().toString());
        assertEquals(View.GONE, cards.getChildAt(0).findViewById(R.id.rx_note_label).getVisibility());
    }

    @Test
    public void scrolledRefillCardsShowOnlyTheirOwnNotes()
    {
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.refill_container);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        container.addView(list);
        activity.setContentView(container);
        list.setAdapter(new RefillHistoryAdapter(activity, history(R.string.rx_refill_history, "1002")));
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView cards = activity.findViewById(R.id.cardList);
        assertEquals(View.VISIBLE, cards.getChildAt(0).findViewById(R.id.rx_note_label).getVisibility());
        // Scrolls 100 pixels ten times so card views are recycled and rebound. After every step,
        // each card past position 0 must still hide the note label; only the first card's refill
        // in order 1002 shows one.
        for (int step = 0; step < 10; step++)
        {
            cards.scrollBy(0, 100);
            for (int i = 0; i < cards.getChildCount(); i++)
                if (cards.getChildAdapterPosition(cards.getChildAt(i)) > 0)
                    assertEquals(View.GONE, cards.getChildAt(i).findViewById(R.id.rx_note_label).getVisibility());
        }
    }

    @Test
    public void postedOrderShowsInThatPatientsHistoryAndIncompleteOnesAreRefused() throws Exception
    {
        // HTML escaping is off so characters such as '&', '<' or '=' go into the JSON literally.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String url = activity.getString(R.string.data_service_provider_v7) + activity.getString(R.string.rx_refill_request_other);
        // An order for Ann Smith, sent under account 1001 with pharmacy code PH-03 and two
        // refills, which should come back named Gettysburg Pharmacy.
        Order order = new Order("PH-03", "Ann", "Smith", "01/30/1950", null, null, "", "1001", true, "ANDROID",
                new ArrayList<>(Arrays.asList(new Refill("7770001"), new Refill("7770002"))));
        // The server answers with the new key as a quoted JSON string. The quotes are stripped,
        // and UUID.fromString throws if the rest is not a UUID.
        String key = new RestClient(activity).PostDataString(url, gson.toJson(order)).replace("\"", "");
        UUID.fromString(key);

        Order saved = null;
        // Looks for the returned key in account 1001's history of orders for other people.
        for (Order o : history(R.string.rx_refill_history_other, "1001"))
            if (key.equals(o.RxKey))
                saved = o;
        assertEquals("Gettysburg Pharmacy", saved.Pharmacy.Property);
        assertEquals("Submitted", saved.getStatus());
        assertEquals("7770002", saved.Refills.get(1).Number);
        // The order for another person stays out of 1001's own history, which still holds exactly
        // one order.
        assertEquals(1, history(R.string.rx_refill_history, "1001").size());

        // Without a birth date the server refuses the order, and RestClient reports that as an
        // IOException.
        order.DOB = null;
        try
        {
            new RestClient(activity).PostDataString(url, gson.toJson(order));
            fail("an order for another person without a birth date is refused");
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void deviceRegistrationIsRecorded() throws Exception
    {
        // get waits for the registration post. server.devices() lists the received device bodies,
        // read here by their EpicUserId field.
        new DeviceRegistration(activity, new Device("1001", 1, 1, "token-1", "install-1", true)).execute().get();
        assertEquals("1001", server.devices().get(0).get("EpicUserId").getAsString());
    }
}
