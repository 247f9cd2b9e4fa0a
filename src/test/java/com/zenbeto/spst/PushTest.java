/*
 * Feeds incoming pushes to the app as broadcasts and checks what they leave behind. A GCM chat
 * request marks the sender in the local users table and posts a notification that opens the trip.
 * Messages and requests sent to the chat service's receiver are stored or notified per sender. The
 * main looper is idled after each broadcast so the receivers have run before the assertions.
 */
package com.zenbeto.spst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.DBOperations;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    Application context;
    DBOperations db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Servers.start(context);
        db = new DBOperations(context);
        ContentValues eve = new ContentValues();
        eve.put("user_id", "7");
        eve.put("name", "Eve");
        // Eve, user 7, exists locally so that her friend_status can be read back after the push.
        db.addUserToDB(7, eve);
    }

    static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the first notification the shadow lists, which each call site expects to be the one
     * under test.
     */
    static Notification latest(Context context) {
        return shadowOf(manager(context)).getAllNotifications().get(0);
    }

    @Test
    public void gcmPushMarksTheSenderAndNotifiesForTheTrip() {
        // The padded message is trimmed for the notification text, and from_id 7 sets Eve's
        // friend_status to 4.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", " Eve wants to chat ").putExtra("title", "SPST")
                .putExtra("trip_id", "12").putExtra("from_id", "7"));
        shadowOf(Looper.getMainLooper()).idle();
        Cursor eve = db.getUser(7);
        assertTrue(eve.moveToFirst());
        assertEquals("4", eve.getString(eve.getColumnIndexOrThrow("friend_status")));
        Notification n = latest(context);
        assertEquals("Eve wants to chat", shadowOf(n).getContentText());
        // Tapping the notification opens the trip screen for the pushed trip_id.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ViewTripActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("12", open.getStringExtra("trip_id"));

        // A newer push for another trip leaves the older notification opening its own trip
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Finn wants to chat").putExtra("title", "SPST")
                .putExtra("trip_id", "13").putExtra("from_id", "8"));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> trips = new ArrayList<String>();
        for (Notification each : shadowOf(manager(context)).getAllNotifications()) {
            trips.add(shadowOf(each.contentIntent).getSavedIntent().getStringExtra("trip_id"));
        }
        Collections.sort(trips);
        assertEquals("[12, 13]", trips.toString());
    }

    /**
     * Builds an explicit intent to the receiver carrying one chat event from user 7, stamped with
     * the current UTC time; trip_id joins to_trip_id and my_trip_id, 12 then 3, and the stored
     * chat is looked up under that key.
     */
    Intent fromService(String type, String message) {
        return new Intent(context, ExternalReceiver.class).putExtra("type", type).putExtra("message", message)
                .putExtra("trip_id", "12,3").putExtra("time", DateTime.GetUTCdatetimeAsString())
                .putExtra("msgId", "m1").putExtra("from_userID", "7").putExtra("to_user_id", "7")
                .putExtra("to_user_name", "Eve").putExtra("my_trip_id", "3").putExtra("to_trip_id", "12");
    }

    @Test
    public void chatMessageIsStoredAndNotifiedAndRequestIsNotified() {
        context.sendBroadcast(fromService("message", "Hi there"));
        shadowOf(Looper.getMainLooper()).idle();
        Cursor chat = db.getAllChatesByTripID("12,3");
        assertTrue(chat.moveToFirst());
        assertEquals("Hi there", chat.getString(chat.getColumnIndexOrThrow("message")));
        // An incoming message is stored as coming from the other side and unread.
        assertEquals("other", chat.getString(chat.getColumnIndexOrThrow("origin")));
        assertEquals("0", chat.getString(chat.getColumnIndexOrThrow("is_read")));
        assertEquals("One Message received", shadowOf(latest(context)).getContentTitle());
        assertEquals("From Eve", shadowOf(latest(context)).getContentText());

        // A message from another sender opens that sender's chat, and Eve's still opens hers
        context.sendBroadcast(fromService("message", "Hello").putExtra("from_userID", "8")
                .putExtra("time", "2030-01-01 10:00:00").putExtra("to_user_name", "Finn"));
        shadowOf(Looper.getMainLooper()).idle();
        // Message notifications are keyed by sender id, so Finn's is 8 while Eve's 7 remains, and
        // each opens its own sender's chat.
        Notification finn = shadowOf(manager(context)).getNotification(8);
        assertEquals("8", shadowOf(finn.contentIntent).getSavedIntent().getStringExtra("userid"));
        Notification eve = shadowOf(manager(context)).getNotification(7);
        assertEquals("7", shadowOf(eve.contentIntent).getSavedIntent().getStringExtra("userid"));

        context.sendBroadcast(fromService("request", "One request received."));
        shadowOf(Looper.getMainLooper()).idle();
        Notification request = latest(context);
        assertEquals("One Request received", shadowOf(request).getContentTitle());
        // A request notification opens my_trip_id, 3, not the combined key.
        assertEquals("3", shadowOf(request.contentIntent).getSavedIntent().getStringExtra("trip_id"));
    }
}
