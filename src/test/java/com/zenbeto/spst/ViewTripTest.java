/*
 * Covers the detail screen of the signed-in user's London trip from day 10 to day 15. The tests
 * check which other travellers' London trips it lists as matches, and how filtering, searching,
 * hiding, unhiding, editing and deleting behave. Other tests check that each status reply stays
 * with its own user and that an unreachable server leaves local data in place. setUp signs one
 * user in and stores that trip on both the stub and the local database. Other travellers are
 * created on the stub only, and the list is read through the adapter's cursor. Some tests swap the
 * AsyncTask executor or the server host partway through.
 */
package com.zenbeto.spst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import appserver.AppServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import util.DBConstants;
import util.DBOperations;

@RunWith(RobolectricTestRunner.class)
public class ViewTripTest {

    Application context;
    AppServer server;
    String me, myTrip;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = Servers.start(context);
        // check is static, so a value left by an earlier test would carry over; it is reset before
        // any screen opens.
        MTCRichGraphicsActivity.check = 0;
        me = Servers.user(context, "Dana", "female", "Paris", "FR", true);
        myTrip = myTrip(context, me, "London", 10, 15, "Dine and Drink,Arts and Music");
    }

    /** A trip of the signed-in user, on the server and stored as the app stores its own trips. */
    static String myTrip(Context context, String me, String city, int from, int to, String purpose)
            throws Exception {
        // The server call gets country code "GB" whatever the city. The local row is then keyed by
        // the server's trip id, so a ViewTripActivity opened with that id finds the trip.
        String id = Servers.trip(context, me, city, "GB", from, to, purpose, "Travelling alone");
        ContentValues con = new ContentValues();
        con.put("user_id", me);
        con.put("trip_id", id);
        con.put("city", city);
        con.put("start_date", Servers.day(from));
        con.put("end_date", Servers.day(to));
        con.put("purpose", purpose);
        con.put("with_whom", "Travelling alone");
        new DBOperations(context).addTripToDB(Long.parseLong(id), con);
        return id;
    }

    /** Another traveller with one trip, made on the server only. */
    String other(String name, String gender, int from, int to, String purpose, String workGroup)
            throws Exception {
        // Every other traveller has Rome as hometown and gets one London trip, stored on the stub
        // only.
        String id = Servers.user(context, name, gender, "Rome", "IT", false);
        Servers.trip(context, id, "London", "IT", from, to, purpose, workGroup);
        return id;
    }

    /**
     * Returns an empty list until an adapter is set, so waitFor can poll it safely.
     */
    static List<String> names(ViewTripActivity view) {
        List<String> names = new ArrayList<String>();
        ListView list = view.findViewById(R.id.list_view_trip);
        if (list.getAdapter() != null) {
            Cursor c = ((CursorAdapter) list.getAdapter()).getCursor();
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                names.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }

    /** Lays the list out so that its rows exist as views. */
    static void layout(ListView list) {
        // Without an exact measure and layout the ListView has no child views. The 480 by 800 size
        // fixes how many rows exist as views at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * Matches rows whose first-name text starts with the name followed by a comma. It returns null
     * if that row is not among the laid-out children.
     */
    static View row(ViewTripActivity view, String name) {
        ListView list = view.findViewById(R.id.list_view_trip);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView first = list.getChildAt(i).findViewById(R.id.firstName);
            if (first.getText().toString().startsWith(name + ",")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Clicks the child at that position in the latest popup's content view, then idles so the
     * choice's posted work runs.
     */
    static void chooseInPopup(int position) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the detail screen for the trip made in setUp.
     */
    ViewTripActivity open() {
        return Robolectric.buildActivity(ViewTripActivity.class,
                new Intent(context, ViewTripActivity.class).putExtra("trip_id", myTrip)).setup().get();
    }

    @Test
    public void matchesAreListedFilteredSearchedHiddenAndTheTripEditedAndDeleted() throws Exception {
        // Eve's days 12 to 20 overlap days 10 to 15, and she shares "Arts and Music" with the
        // trip.
        String eve = other("Eve", "female", 12, 20, "Arts and Music,Socializing", "Travelling alone");
        other("Finn", "male", 14, 16, "Dine and Drink", "With Crew");
        // My trip was hidden by a user whose id holds Eve's
        server.trips.get(myTrip).put("blocked_by", "9" + eve);
        // Gus travels on days 30 to 35, outside days 10 to 15, and Hana shares no purpose with the
        // trip. The test expects neither of them to be listed.
        other("Gus", "male", 30, 35, "Dine and Drink", "Travelling alone");
        other("Hana", "female", 11, 12, "Sightseeing and Travel", "Travelling alone");
        ViewTripActivity view = open();
        // Eve must still be listed, so a blocked_by value that only contains her id among other
        // digits does not hide anything.
        Servers.waitFor(() -> names(view).size() == 2);
        assertEquals("[Eve, Finn]", names(view).toString());

        view.findViewById(R.id.action_filter).performClick();
        // Filter entry 1 must leave only Eve and entry 3 only Finn; entry 0 restores both before
        // the search is typed.
        chooseInPopup(1);
        assertEquals("[Eve]", names(view).toString());
        view.findViewById(R.id.action_filter).performClick();
        chooseInPopup(3);
        assertEquals("[Finn]", names(view).toString());
        view.findViewById(R.id.action_filter).performClick();
        chooseInPopup(0);
        ((EditText) view.findViewById(R.id.inputSearch)).setText("Fi");
        assertEquals("[Finn]", names(view).toString());
        ((EditText) view.findViewById(R.id.inputSearch)).setText("All");

        // imageView2 on a row hides that traveller from the list.
        row(view, "Eve").findViewById(R.id.imageView2).performClick();
        Servers.waitFor(() -> names(view).equals(java.util.Arrays.asList("Finn")));
        // Relies on the stub handing out consecutive trip ids: Eve's trip is created right after
        // myTrip, so if myTrip is "1" hers is "2". Hiding her writes the signed-in user's id into
        // its blocked_by.
        assertEquals(me, server.trips.get(String.valueOf(Integer.parseInt(myTrip) + 1)).get("blocked_by"));

        shadowOf(view).clickMenuItem(R.id.action_edit_view);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.date2).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 17);
        // Sets the picker to today plus 17 days, giving an end date inside the edit.
        picker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picker's date callback run before the edit dialog is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stub must store the new end as day(17) at midnight, in the same format the app
        // writes dates.
        Servers.waitFor(() -> Servers.day(17).equals(server.trips.get(myTrip).get("trip_enddate")));
        Servers.waitFor(() -> "Trip dates changed.".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(view).clickMenuItem(R.id.action_delete_view);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The trip must be gone from the stub first and then from the local database, after which
        // the screen returns to the timeline.
        Servers.waitFor(() -> !server.trips.containsKey(myTrip));
        Servers.waitFor(() -> !new DBOperations(context).getTripByTripID(Long.parseLong(myTrip)).moveToFirst());
        assertEquals(MTCRichGraphicsActivity.class.getName(),
                shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hiddenTravellerComesBackFromTheHiddenList() throws Exception {
        // Eve's days 11 to 13 lie wholly inside days 10 to 15, so the overlap is her whole trip.
        String eve = other("Eve", "female", 11, 13, "Arts and Music", "Travelling alone");
        ViewTripActivity view = open();
        Servers.waitFor(() -> names(view).size() == 1);
        // Characters 8 to 10 of "yyyy-MM-dd 00:00:00" are the day of the month, with any leading
        // zero removed. For example, a date ending in -05 gives "5", so the expected text has the
        // form "5 - 7".
        assertEquals(Servers.day(11).substring(8, 10).replaceFirst("^0", "") + " - "
                + Servers.day(13).substring(8, 10).replaceFirst("^0", ""),
                ((TextView) row(view, "Eve").findViewById(R.id.overlapping)).getText().toString());
        row(view, "Eve").findViewById(R.id.imageView2).performClick();
        Servers.waitFor(() -> names(view).isEmpty());

        shadowOf(view).clickMenuItem(R.id.action_unhide_view);
        // The unhide menu item starts an activity, and the intent it built is handed to
        // UnhideActivity unchanged.
        Intent hidden = shadowOf(view).getNextStartedActivity();
        UnhideActivity unhide = Robolectric.buildActivity(UnhideActivity.class, hidden).setup().get();
        ListView list = unhide.findViewById(R.id.list_unhide);
        assertEquals(1, list.getAdapter().getCount());
        layout(list);
        list.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Removing the checked row unhides it. Afterwards every trip on the stub must have an
        // empty blocked_by, and the list must be empty.
        mode.getMenu().performIdentifierAction(R.id.action_remove, 0);
        Servers.waitFor(() -> list.getAdapter().getCount() == 0);
        for (java.util.Map<String, String> trip : server.trips.values()) {
            assertEquals("", trip.get("blocked_by"));
        }
        // Reloads the list directly so that Eve reappears without reopening the screen.
        view.updateListView();
        assertEquals("[Eve]", names(view).toString());
    }

    /**
     * Reads friend_status from the first row stored locally for that user.
     */
    String friendStatus(String user) {
        Cursor row = new DBOperations(context).getUser(Long.parseLong(user));
        row.moveToFirst();
        return row.getString(row.getColumnIndexOrThrow("friend_status"));
    }

    @Test
    public void statusRepliesStayWithTheirUsersAndAnUnreachableServerCrashesNothing() throws Exception {
        String eve = other("Eve", "female", 12, 20, "Dine and Drink", "Travelling alone");
        String finn = other("Finn", "male", 14, 16, "Dine and Drink", "Travelling alone");
        // Only Eve has a relation on the stub, and it is "requested"; Finn has none.
        Servers.call(context, "set_relation.php", "user_id_1", me, "user_id_2", eve, "status", "requested");
        ViewTripActivity view = open();
        Servers.waitFor(() -> names(view).size() == 2);

        // Both checks have their replies before either is handled
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each check carries its own user id and list position. With the synchronous executor both
        // background parts run here, and the idle below delivers both results one after the other.
        view.new CheckStatus(eve, 0, "0", false).execute();
        view.new CheckStatus(finn, 1, "0", false).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // Worked result: Eve's "requested" relation must become "3" and Finn's missing relation
        // "2". Neither reply may overwrite the other user's status.
        assertEquals("3", friendStatus(eve));
        assertEquals("2", friendStatus(finn));

        // A port that was just freed has nothing listening on it, so every request to this host
        // fails.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(DBConstants.KEY_SERVER_HOST, "127.0.0.1:" + Servers.freePort()).commit();
        ViewTripActivity offline = open();
        shadowOf(Looper.getMainLooper()).idle();
        // Both travellers from the earlier open must still be listed, even though every request
        // fails. The synchronous executor is still in place, so those requests finish within the
        // idle.
        assertEquals("[Eve, Finn]", names(offline).toString());
        shadowOf(offline).clickMenuItem(R.id.action_delete_view);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A delete that cannot reach the server must leave the local trip in place.
        assertTrue(new DBOperations(context).getTripByTripID(Long.parseLong(myTrip)).moveToFirst());
    }

    @Test
    public void longHiddenListShowsFamiliesAndHighlightsTheCheckedRowAfterScrolling() {
        DBOperations db = new DBOperations(context);
        // Forty users, ids 200 to 239, each get one London trip, ids 300 to 339, on days 11 to 12,
        // and each trip is hidden for the signed-in user. The first 20 travel alone and the last
        // 20 with family.
        for (int i = 0; i < 40; i++) {
            ContentValues user = new ContentValues();
            user.put("user_id", 200 + i);
            user.put("name", "Hidden" + i);
            user.put("gender", "female");
            db.addUserToDB(200 + i, user);
            ContentValues trip = new ContentValues();
            trip.put("trip_id", 300 + i);
            trip.put("user_id", 200 + i);
            trip.put("city", "London");
            trip.put("start_date", Servers.day(11));
            trip.put("end_date", Servers.day(12));
            trip.put("with_whom", i < 20 ? "Travelling alone" : "With Family");
            trip.put("spouse_age", "30");
            trip.put("kids_age", "5");
            db.addTripToDB(300 + i, trip);
            db.hideUser(me, String.valueOf(300 + i));
        }
        UnhideActivity unhide = Robolectric.buildActivity(UnhideActivity.class,
                new Intent(context, UnhideActivity.class).putExtra("trip_id", myTrip)).setup().get();
        ListView list = unhide.findViewById(R.id.list_unhide);
        layout(list);
        // The first rows' views come back for the last rows after two jumps
        list.setSelection(20);
        layout(list);
        // Jumping to 20 and then to 39, with a layout after each, scrolls far enough that the last
        // row is shown as a view.
        list.setSelection(39);
        layout(list);
        View last = list.getChildAt(39 - list.getFirstVisiblePosition());
        // Row 39 is a family trip, so its family ages view must be visible, whichever row's view
        // it is shown in.
        assertEquals(View.VISIBLE, last.findViewById(R.id.family_ages2).getVisibility());
        list.setItemChecked(39, true);
        assertEquals(0xFF00FFFF, ((ColorDrawable) last.getBackground()).getColor());
    }

    @Test
    public void editDialogRefusesPastStartsAndReversedDates() {
        ViewTripActivity view = open();
        shadowOf(view).clickMenuItem(R.id.action_edit_view);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Moves the edit dialog's start 20 days back from the trip's day 10 start, to day -10, a
        // past date.
        view.tripStart.add(Calendar.DATE, -20);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You can not start trips from past dates", ShadowToast.getTextOfLatestToast());

        // Plus 30 moves the start to day 20, after the end on day 15.
        view.tripStart.add(Calendar.DATE, 30);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("EndDate can not come before StartDate", ShadowToast.getTextOfLatestToast());
        // After both refusals the stub must still hold the original day(10) start.
        assertEquals(Servers.day(10), server.trips.get(myTrip).get("trip_startdate"));
    }
}
