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
        db.addUserToDB(7, eve);
    }

    static Notification latest(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void gcmPushMarksTheSenderAndNotifiesForTheTrip() {
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", " Eve wants to chat ").putExtra("title", "SPST")
                .putExtra("trip_id", "12").putExtra("from_id", "7"));
        shadowOf(Looper.getMainLooper()).idle();
        Cursor eve = db.getUser(7);
        assertTrue(eve.moveToFirst());
        assertEquals("4", eve.getString(eve.getColumnIndexOrThrow("friend_status")));
        Notification n = latest(context);
        assertEquals("Eve wants to chat", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ViewTripActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("12", open.getStringExtra("trip_id"));
    }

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
        assertEquals("other", chat.getString(chat.getColumnIndexOrThrow("origin")));
        assertEquals("0", chat.getString(chat.getColumnIndexOrThrow("is_read")));
        assertEquals("One Message received", shadowOf(latest(context)).getContentTitle());
        assertEquals("From Eve", shadowOf(latest(context)).getContentText());

        context.sendBroadcast(fromService("request", "One request received."));
        shadowOf(Looper.getMainLooper()).idle();
        Notification request = latest(context);
        assertEquals("One Request received", shadowOf(request).getContentTitle());
        assertEquals("3", shadowOf(request.contentIntent).getSavedIntent().getStringExtra("trip_id"));
    }
}
