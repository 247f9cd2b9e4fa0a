/*
 * Exercises the local database layer directly: the traveller-matching query for the signed-in
 * user's trip, the upserts that merge into existing rows, and the chat screen's rendering of
 * stored times and date rows. setUp writes user_id 1 to preferences and seeds user 1 with trip 100
 * in Rome from day 10 to day 20 for Dine and Drink, and the tests build on these rows.
 */
package com.zenbeto.spst;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.DBOperations;

/** The queries and upserts the screens rest on, and chat times. */
@RunWith(RobolectricTestRunner.class)
public class DBOperationsTest {

    Application context;
    DBOperations db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Servers.start(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_id", "1").commit();
        db = new DBOperations(context);
        user(1, "Me");
        trip(100, 1, "Rome", "2030-05-10 00:00:00", "2030-05-20 00:00:00", "Dine and Drink", "");
    }

    /**
     * Writes a minimal user row through the same upsert the app uses, with gender always female.
     */
    void user(long id, String name) {
        ContentValues user = new ContentValues();
        user.put("user_id", id);
        user.put("name", name);
        user.put("gender", "female");
        db.addUserToDB(id, user);
    }

    /**
     * Writes a trip row; purpose may hold several comma-separated purposes, and hideBy is a
     * comma-separated list where an entry of 1, the signed-in id, keeps the trip out of matches.
     */
    void trip(long id, long user, String city, String start, String end, String purpose, String hideBy) {
        ContentValues trip = new ContentValues();
        trip.put("trip_id", id);
        trip.put("user_id", user);
        trip.put("city", city);
        trip.put("start_date", start);
        trip.put("end_date", end);
        trip.put("purpose", purpose);
        trip.put("with_whom", "Travelling alone");
        trip.put("hide_by", hideBy);
        db.addTripToDB(id, trip);
    }

    /**
     * Returns the names of users whose trips match trip 100 under filter and any of purposes, in
     * cursor order, so the assertions below depend on that order.
     */
    List<String> matches(String filter, String... purposes) {
        List<String> names = new ArrayList<String>();
        Cursor c = db.getAllUsersByTripID(100, filter, purposes, "0");
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return names;
    }

    @Test
    public void matchesOverlapTheDatesInTheCityShareAPurposeAndAreNeitherHiddenNorBlocked() {
        // Each name says how that user's trip relates to trip 100, and users 10 to 18 get trips 1
        // to 9 in the same order.
        String[] names = {"SpansStart", "SpansEnd", "Inside", "Before", "OtherCity", "NoPurpose", "HidesMe",
                "Blocked", "Covers"};
        for (int i = 0; i < names.length; i++) {
            user(10 + i, names[i]);
        }
        // Days that only touch count as overlap: SpansStart ends on day 10 and SpansEnd starts on
        // day 20, and both match, while Before ends on day 9 and drops out; SpansEnd's list
        // All,Dine and Drink matches through one of its entries.
        trip(1, 10, "Rome", "2030-05-01 00:00:00", "2030-05-10 00:00:00", "Dine and Drink", "");
        trip(2, 11, "Rome", "2030-05-20 00:00:00", "2030-05-25 00:00:00", "All,Dine and Drink", "");
        trip(3, 12, "Rome", "2030-05-12 00:00:00", "2030-05-13 00:00:00", "Dine and Drink", "");
        trip(4, 13, "Rome", "2030-05-01 00:00:00", "2030-05-09 00:00:00", "Dine and Drink", "");
        trip(5, 14, "Milan", "2030-05-12 00:00:00", "2030-05-13 00:00:00", "Dine and Drink", "");
        trip(6, 15, "Rome", "2030-05-12 00:00:00", "2030-05-13 00:00:00", "Arts and Music", "");
        // HidesMe's list 5,1 names user 1, and Blocked's owner 17 is blocked below, so neither one
        // is ever returned.
        trip(7, 16, "Rome", "2030-05-12 00:00:00", "2030-05-13 00:00:00", "Dine and Drink", "5,1");
        trip(8, 17, "Rome", "2030-05-12 00:00:00", "2030-05-13 00:00:00", "Dine and Drink", "");
        trip(9, 18, "Rome", "2030-05-01 00:00:00", "2030-05-30 00:00:00", "Dine and Drink", "");
        db.blockUser("17");

        assertEquals("[SpansStart, SpansEnd, Inside, Covers]", matches("All", "Dine and Drink").toString());
        assertEquals("[SpansStart, SpansEnd, Inside, NoPurpose, Covers]",
                matches("All", "Dine and Drink", "Arts and Music").toString());
        // With filter In only Inside remains, the one trip lying wholly between day 10 and day 20.
        assertEquals("[Inside]", matches("In", "Dine and Drink").toString());
        // Hiding 3, which is Inside's trip id, as user 1 removes Inside from later results.
        db.hideUser("1", "3");
        assertEquals("[SpansStart, SpansEnd, Covers]", matches("All", "Dine and Drink").toString());
    }

    @Test
    public void upsertsKeepOneRowAndGiveNewRowsTheirStartingValues() {
        Cursor me = db.getUser(1);
        me.moveToFirst();
        // A user added without friend_status reads back -1.
        assertEquals("-1", me.getString(me.getColumnIndexOrThrow("friend_status")));
        ContentValues status = new ContentValues();
        status.put("friend_status", "5");
        // Upserting user 1 with only friend_status changes that column and keeps the single row
        // and its name.
        db.addUserToDB(1, status);
        me = db.getUser(1);
        me.moveToFirst();
        assertEquals(1, me.getCount());
        assertEquals("5", me.getString(me.getColumnIndexOrThrow("friend_status")));
        assertEquals("Me", me.getString(me.getColumnIndexOrThrow("name")));

        Cursor trip = db.getTripByTripID(100);
        trip.moveToFirst();
        // A newly added trip row starts with status 1.
        assertEquals("1", trip.getString(trip.getColumnIndexOrThrow("status")));

        ContentValues chat = new ContentValues();
        chat.put("time", "2030-01-01 10:00:00");
        chat.put("trip_id", "100,2");
        chat.put("message", "first");
        db.addChatToDB(chat);
        chat.put("message", "second");
        // Two chats with the same time and trip_id collapse into one row, and the later message
        // wins.
        db.addChatToDB(chat);
        Cursor chats = db.getAllChatesByTripID("100,2");
        chats.moveToFirst();
        assertEquals(1, chats.getCount());
        assertEquals("second", chats.getString(chats.getColumnIndexOrThrow("message")));

        ContentValues byId = new ContentValues();
        byId.put("user_id", "1");
        // Each of these two updates, one matched by user_id and one by fb_user_id, is expected to
        // return 1.
        assertEquals(1, db.UpdateBlockUsers(byId));
        ContentValues friend = new ContentValues();
        friend.put("fb_user_id", "fb9");
        db.addfbfriends(friend);
        assertEquals(1, db.Update_Contact(friend));
    }

    @Test
    public void chatScreenShowsLocalTimesADateRowPerDayAndEachNewMessage() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The zone is switched for the time checks and restored in finally, so later tests get the
        // JVM default back.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            user(2, "Nia");
            ContentValues chat = new ContentValues();
            chat.put("time", "2030-01-20 10:00:00");
            chat.put("user_id", "2");
            chat.put("trip_id", "2,100");
            chat.put("message", "earlier");
            chat.put("origin", "other");
            chat.put("is_read", "0");
            db.addChatToDB(chat);
            chat.put("time", "2030-02-03 10:00:00");
            chat.put("message", "hello");
            db.addChatToDB(chat);
            ChatScreenActivity screen = Robolectric.buildActivity(ChatScreenActivity.class,
                    new Intent(context, ChatScreenActivity.class).putExtra("userid", "2")
                            .putExtra("my_trip_id", "100").putExtra("to_trip_id", "2")).setup().get();
            LinearLayout lines = screen.findViewById(R.id.linear_chat);
            TextView time = lines.getChildAt(lines.getChildCount() - 1).findViewById(R.id.your_time);
            // The stored 10:00 is expected as 15:30, which is 10:00 read as UTC and shifted by
            // this zone's five and a half hours.
            assertEquals("15:30", time.getText().toString());
            // Two messages on different days give one date row each plus one message row each,
            // four children in all.
            assertEquals(4, lines.getChildCount());

            // Two messages come in before the screen's queued work runs
            chat.put("time", "2030-02-03 11:00:00");
            // Both new messages fall on the same day as hello, so each adds one line and no date
            // row, and both queued refreshes must still show, giving six children once the looper
            // runs.
            chat.put("message", "one");
            db.addChatToDB(chat);
            screen.updateRecentText();
            chat.put("time", "2030-02-03 11:01:00");
            chat.put("message", "two");
            db.addChatToDB(chat);
            screen.updateRecentText();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(6, lines.getChildCount());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
