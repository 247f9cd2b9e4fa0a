/*
 * Drives chat end to end between two users on one device and the server from Servers.start. A
 * message typed on one side must show on the sender's screen, reach the server as a push to the
 * receiver's chat id, and then land in the shared local database and on the receiver's screen. A
 * chat request sent from a trip list must notify the other user, who can then block the sender
 * from the chat menu. Users are switched by rewriting the user_id preference and restarting the
 * chat service, whose connection is a static field that both users share.
 */
package com.zenbeto.spst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import appserver.AppServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import service.SPSTService;
import util.DBOperations;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    Application context;
    AppServer server;
    DBOperations db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = Servers.start(context);
        // A single helper over the device database, read after either user signs in because both
        // users share it.
        db = new DBOperations(context);
    }

    /** Signs in as that user on this device and connects the chat service. */
    void signInAndConnect(String userId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_id", userId).commit();
        // A connection left over from an earlier sign-in is closed before the service is started
        // again.
        if (SPSTService.connection != null) {
            SPSTService.connection.disconnect();
        }
        Robolectric.buildService(SPSTService.class).create().startCommand(0, 1);
        // Checking the text before the "@" ties the session to this user's chat id, so a
        // connection still open for the other user does not end the wait; for example, chat id 42
        // matches 42@host but not 421@host.
        Servers.waitFor(() -> SPSTService.connection != null && SPSTService.connection.isAuthenticated()
                && SPSTService.connection.getUser().startsWith(chatId(userId) + "@"));
    }

    /**
     * Chat ids come from the local users row, which must already hold a user_chat_id for this
     * user.
     */
    String chatId(String userId) {
        Cursor c = db.getUser(Long.parseLong(userId));
        c.moveToFirst();
        return c.getString(c.getColumnIndexOrThrow("user_chat_id"));
    }

    /**
     * Opens the chat with other, passing both trip ids from this side's point of view, so each
     * user passes them in swapped order.
     */
    ChatScreenActivity chat(String other, String myTrip, String toTrip) {
        return Robolectric.buildActivity(ChatScreenActivity.class, new Intent(context, ChatScreenActivity.class)
                .putExtra("userid", other).putExtra("my_trip_id", myTrip).putExtra("to_trip_id", toTrip))
                .setup().get();
    }

    /**
     * Flattens the visible chat into text: a line with the sent view becomes me:text;, a line with
     * the received view becomes other:text;, and any other child, such as a date row, adds
     * nothing.
     */
    static String shown(ChatScreenActivity chat) {
        StringBuilder sb = new StringBuilder();
        LinearLayout lines = chat.findViewById(R.id.linear_chat);
        for (int i = 0; i < lines.getChildCount(); i++) {
            View line = lines.getChildAt(i);
            TextView mine = line.findViewById(R.id.message_text_send);
            TextView theirs = line.findViewById(R.id.message_text);
            sb.append(mine != null ? "me:" + mine.getText() : theirs != null ? "other:" + theirs.getText() : "")
                    .append(mine != null || theirs != null ? ";" : "");
        }
        return sb.toString();
    }

    @Test
    public void messageSentFromTheChatScreenReachesTheOtherUsersServiceAndScreen() throws Exception {
        String ivy = Servers.user(context, "Ivy", "female", "Paris", "FR", true);
        String jon = Servers.user(context, "Jon", "male", "Rome", "IT", true);
        String ivyTrip = Servers.trip(context, ivy, "London", "FR", 10, 15, "All", "Travelling alone");
        String jonTrip = Servers.trip(context, jon, "London", "IT", 12, 18, "All", "Travelling alone");

        signInAndConnect(ivy);
        ChatScreenActivity ivysChat = chat(jon, ivyTrip, jonTrip);
        ((TextView) ivysChat.findViewById(R.id.editbox)).setText("Coffee at noon?");
        ivysChat.findViewById(R.id.arrow).performClick();
        // The message must appear on Ivy's screen and reach the server as a push addressed to
        // Jon's chat id; the push map is read under the key reciverid.
        Servers.waitFor(() -> shown(ivysChat).equals("me:Coffee at noon?;"));
        Servers.waitFor(() -> !server.pushes.isEmpty());
        // The last entry in the list is the push just sent.
        Map<String, String> push = server.pushes.get(server.pushes.size() - 1);
        assertEquals(chatId(jon), push.get("reciverid"));
        assertEquals("Coffee at noon?", push.get("message"));

        Thread.sleep(1100);
        signInAndConnect(jon);
        // The wait needs two rows for this pair of users and trips, and the newest row under the
        // combined trip key must then be the received copy, marked other and carrying Ivy's id.
        Servers.waitFor(() -> db.getAllChatesByUserID(Long.parseLong(ivy), Long.parseLong(jon),
                Long.parseLong(jonTrip), Long.parseLong(ivyTrip)).getCount() == 2);
        Cursor received = db.getAllChatesByTripID(ivyTrip + "," + jonTrip);
        received.moveToLast();
        assertEquals("other", received.getString(received.getColumnIndexOrThrow("origin")));
        assertEquals(ivy, received.getString(received.getColumnIndexOrThrow("user_id")));
        ChatScreenActivity jonsChat = chat(ivy, jonTrip, ivyTrip);
        assertTrue(shown(jonsChat), shown(jonsChat).endsWith("other:Coffee at noon?;"));
    }

    @Test
    public void chatRequestFromTheTripScreenReachesTheOtherSideAndTheChatMenuBlocks() throws Exception {
        // check is a static field, so it is set to a known value before the trip screen is built.
        MTCRichGraphicsActivity.check = 0;
        String ivy = Servers.user(context, "Ivy", "female", "Paris", "FR", true);
        String jon = Servers.user(context, "Jon", "male", "Rome", "IT", true);
        String ivyTrip = ViewTripTest.myTrip(context, ivy, "London", 10, 15, "All");
        String jonTrip = Servers.trip(context, jon, "London", "IT", 12, 18, "All", "Travelling alone");

        signInAndConnect(ivy);
        ViewTripActivity view = Robolectric.buildActivity(ViewTripActivity.class,
                new Intent(context, ViewTripActivity.class).putExtra("trip_id", ivyTrip)).setup().get();
        Servers.waitFor(() -> ViewTripTest.names(view).contains("Jon"));
        // Tapping the green dot on Jon's row sends the chat request, and the server records a
        // relation whose status becomes requested, with Ivy as from.
        ViewTripTest.row(view, "Jon").findViewById(R.id.green_dot).performClick();
        Servers.waitFor(() -> !server.relations.isEmpty()
                && "requested".equals(server.relations.values().iterator().next().get("status")));
        assertEquals(ivy, server.relations.values().iterator().next().get("from"));

        // The request reaches Jon once he signs in, shown as a notification whose tap opens Jon's
        // own trip.
        signInAndConnect(jon);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Servers.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification request = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("One Request received", shadowOf(request).getContentTitle());
        assertEquals(jonTrip, shadowOf(request.contentIntent).getSavedIntent().getStringExtra("trip_id"));

        ChatScreenActivity jonsChat = chat(ivy, jonTrip, ivyTrip);
        // Blocking runs from the chat menu: the popup entry at index 1, then the confirm dialog,
        // then the yes dialog; the block is then stored locally for Jon and on the server with
        // status blocked and Jon as blocked_by.
        shadowOf(jonsChat).clickMenuItem(R.id.action_filter);
        ViewTripTest.chooseInPopup(1);
        TravellerTest.click(ShadowDialog.getLatestDialog(), R.id.confirm);
        TravellerTest.click(ShadowDialog.getLatestDialog(), R.id.yes_btn);
        Servers.waitFor(() -> db.getAllBlockedUsersByUserID(jon).getCount() == 1);
        assertEquals("blocked", server.relations.values().iterator().next().get("status"));
        assertEquals(jon, server.relations.values().iterator().next().get("blocked_by"));
    }
}
