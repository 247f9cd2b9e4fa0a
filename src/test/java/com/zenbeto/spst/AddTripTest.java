/*
 * Robolectric tests of the add-trip screens, run against an AppServer from Servers.start with one
 * user created before each test. The first test walks AddNewTrip and WhoIsTravelling end to end
 * and checks the stored trip both on the server and in the local database. The second checks the
 * refusal toasts on Continue. The third drives the favourite-cities grid through adding, picking,
 * an empty add and a long-press delete. Steps that wait on server replies poll with
 * Servers.waitFor, while local UI steps are checked right after the main looper idles.
 */
package com.zenbeto.spst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;

import appserver.AppServer;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.DBOperations;

@RunWith(RobolectricTestRunner.class)
public class AddTripTest {

    Application context;
    AppServer server;
    String me;

    /**
     * Runs before each test, so every test gets a fresh server and its own user.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = Servers.start(context);
        me = Servers.user(context, "Carla", "female", "Paris", "FR", true);
    }

    /**
     * Appends one character at a time so the field's listeners see each keystroke, as with real
     * typing, rather than one setText.
     */
    static void type(AutoCompleteTextView view, String text) {
        for (char c : text.toCharArray()) {
            view.append(String.valueOf(c));
        }
    }

    /** Picks a date, days from today, in the date dialog that the field opens. */
    static void pickDate(AddNewTrip activity, int field, int days) {
        // Clicking the date field opens its date dialog, which is then taken as the latest shown
        // dialog.
        activity.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // days may be negative, so -1 gives yesterday. Calendar.add rolls over month and year
        // ends.
        c.add(Calendar.DATE, days);
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted, so the field shows the
        // new date before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    AddNewTrip openWithCity(String typed) {
        AddNewTrip activity = Robolectric.buildActivity(AddNewTrip.class).setup().get();
        AutoCompleteTextView city = activity.findViewById(R.id.destination_city);
        type(city, typed);
        // Fires the suggestion listener for position 0 with null parent and view, as a tap on the
        // first suggestion would. The test expects "Ro" to offer Rome first.
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        return activity;
    }

    @Test
    public void tripIsCheckedForOverlapThenCreatedWithCompanionsAndPurposes() throws Exception {
        // An existing trip spans days 30 to 35 from today, so a Rome trip on days 32 to 33
        // overlaps it.
        Servers.trip(context, me, "Madrid", "ES", 30, 35, "All", "Travelling alone");
        AddNewTrip add = openWithCity("Ro");
        assertEquals("Rome", ((AutoCompleteTextView) add.findViewById(R.id.destination_city)).getText().toString());
        pickDate(add, R.id.date1, 32);
        pickDate(add, R.id.date2, 33);
        add.findViewById(R.id.btn_continue).performClick();
        // The overlap check waits on a server reply, so the toast is polled for rather than
        // asserted at once.
        Servers.waitFor(() -> "You already have a trip with same dates.".equals(ShadowToast.getTextOfLatestToast()));

        // Days 10 to 12 fall clear of that trip, so Continue goes through.
        pickDate(add, R.id.date1, 10);
        pickDate(add, R.id.date2, 12);
        add.findViewById(R.id.btn_continue).performClick();
        Servers.waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        Intent next = shadowOf(add).getNextStartedActivity();
        // The country code of the chosen suggestion is passed on to the next screen.
        assertEquals("IT", next.getStringExtra("country_code"));
        assertEquals(Servers.day(10), next.getStringExtra("start"));

        // Built from the intent AddNewTrip started, so it gets the same extras. Spinner entry 2
        // and the unchecked Socializing box set the companions and purposes checked below.
        WhoIsTravelling who = Robolectric.buildActivity(WhoIsTravelling.class, next).setup().get();
        ((Spinner) who.findViewById(R.id.spinner2)).setSelection(2);
        ((CheckBox) who.findViewById(R.id.chk_sclzng)).setChecked(false);
        who.findViewById(R.id.btn_submit).performClick();
        // The completion dialog is recognised by its OK button. It appears only after the server's
        // create call returns.
        Servers.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_ok) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        done.findViewById(R.id.button_ok).performClick();
        assertEquals(MTCRichGraphicsActivity.class.getName(),
                shadowOf(who).getNextStartedActivity().getComponent().getClassName());

        Map<String, String> trip = null;
        // The trip is found by city because the server assigns its id.
        for (Map<String, String> t : server.trips.values()) {
            if (t.get("trip_city").equals("Rome")) {
                trip = t;
            }
        }
        // The purpose list holds every purpose except the unchecked Socializing, and "All" is
        // absent.
        assertEquals("Dine and Drink,Sightseeing and Travel,Arts and Music,Family get together",
                trip.get("trip_purpose"));
        assertEquals("With Crew", trip.get("trip_work_group"));
        assertEquals(Servers.day(12), trip.get("trip_enddate"));
        // The local row is keyed by the id the server returned.
        Cursor local = new DBOperations(context).getTripByTripID(Long.parseLong(trip.get("tripid")));
        assertTrue(local.moveToFirst());
        assertEquals("Rome", local.getString(local.getColumnIndexOrThrow("city")));
        assertEquals("IT", local.getString(local.getColumnIndexOrThrow("trip_country_code")));
    }

    @Test
    public void continueRefusesPastStartsReversedDatesAndCitiesNotFromTheList() {
        AddNewTrip add = openWithCity("Ro");
        // A start date of yesterday is refused.
        pickDate(add, R.id.date1, -1);
        add.findViewById(R.id.btn_continue).performClick();
        assertEquals("Trips can not start from past dates", ShadowToast.getTextOfLatestToast());

        pickDate(add, R.id.date1, 5);
        // An end date before the start date is refused.
        pickDate(add, R.id.date2, 3);
        add.findViewById(R.id.btn_continue).performClick();
        assertEquals("EndDate not comes before StartDate", ShadowToast.getTextOfLatestToast());

        pickDate(add, R.id.date2, 6);
        AutoCompleteTextView city = add.findViewById(R.id.destination_city);
        // An empty city is refused once the dates are valid.
        city.setText("");
        add.findViewById(R.id.btn_continue).performClick();
        assertEquals("Please enter the city", ShadowToast.getTextOfLatestToast());

        // Typing "Ro" without choosing a suggestion is still refused, even though it matches Rome.
        type(city, "Ro");
        add.findViewById(R.id.btn_continue).performClick();
        assertEquals("Please select the hometown from suggested list only.", ShadowToast.getTextOfLatestToast());
        // No refused Continue started another screen.
        assertEquals(null, shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void favouriteCityIsAddedFromTheSuggestionsThenPickedAndDeleted() {
        AddNewTrip add = Robolectric.buildActivity(AddNewTrip.class).setup().get();
        GridView grid = add.findViewById(R.id.gridview_favourites);
        // With no city saved, position 0 is the add entry, so the tap opens the add dialog.
        grid.getOnItemClickListener().onItemClick(grid, null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // favouriteCity is the add dialog's field, read straight from the activity.
        type(add.favouriteCity, "Tok");
        add.favouriteCity.getOnItemClickListener().onItemClick(null, null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor favourites = new DBOperations(context).getFavouriteCities();
        favourites.moveToFirst();
        // Column 1 holds the city name and column 2 its country code.
        assertEquals("Tokyo", favourites.getString(1));
        assertEquals("JP", favourites.getString(2));

        grid = add.findViewById(R.id.gridview_favourites);
        // Position 0 is now Tokyo, and tapping it fills the destination and the static
        // country_code.
        grid.getOnItemClickListener().onItemClick(grid, null, 0, 0);
        assertEquals("Tokyo", ((AutoCompleteTextView) add.findViewById(R.id.destination_city)).getText().toString());
        assertEquals("JP", AddNewTrip.country_code);

        // With a destination picked, Add on an empty dialog still asks for a city from the list
        grid.getOnItemClickListener().onItemClick(grid, null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please select the hometown from suggested list only.", ShadowToast.getTextOfLatestToast());
        favourites = new DBOperations(context).getFavouriteCities();
        // The failed add left the list unchanged: Tokyo first, the add entry second.
        favourites.moveToPosition(1);
        assertEquals("Add city", favourites.getString(1));

        // A long press on a city opens its edit dialog and picks nothing
        AutoCompleteTextView city = add.findViewById(R.id.destination_city);
        city.setText("");
        // Measures and lays out the grid at 480 × 800 pixels so its first cell has real bounds to
        // touch.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        // The touch lands 5 pixels inside the first cell, which holds Tokyo.
        float x = grid.getChildAt(0).getLeft() + 5, y = grid.getChildAt(0).getTop() + 5;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for two seconds of looper time passes the long-press timeout, so the up event
        // ends a long press, not a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The destination stays empty, showing the long press did not pick the city.
        assertEquals("", city.getText().toString());
        // Delete in the edit dialog removes Tokyo, which puts the add entry back in first place.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_textview).performClick();
        favourites = new DBOperations(context).getFavouriteCities();
        favourites.moveToFirst();
        assertEquals("Add city", favourites.getString(1));
    }
}
