package com.zenbeto.spst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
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
        db = new DBOperations(context);
    }

    /** Signs in as that user on this device and connects the chat service. */
    void signInAndConnect(String userId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_id", userId).commit();
        if (SPSTService.connection != null) {
            SPSTService.connection.disconnect();
        }
        Robolectric.buildService(SPSTService.class).create().startCommand(0, 1);
        Servers.waitFor(() -> SPSTService.connection != null && SPSTService.connection.isAuthenticated()
                && SPSTService.connection.getUser().startsWith(chatId(userId) + "@"));
    }

    String chatId(String userId) {
        Cursor c = db.getUser(Long.parseLong(userId));
        c.moveToFirst();
        return c.getString(c.getColumnIndexOrThrow("user_chat_id"));
    }

    ChatScreenActivity chat(String other, String myTrip, String toTrip) {
        return Robolectric.buildActivity(ChatScreenActivity.class, new Intent(context, ChatScreenActivity.class)
                .putExtra("userid", other).putExtra("my_trip_id", myTrip).putExtra("to_trip_id", toTrip))
                .setup().get();
    }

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
        Servers.waitFor(() -> shown(ivysChat).equals("me:Coffee at noon?;"));
        Servers.waitFor(() -> !server.pushes.isEmpty());
        Map<String, String> push = server.pushes.get(server.pushes.size() - 1);
        assertEquals(chatId(jon), push.get("reciverid"));
        assertEquals("Coffee at noon?", push.get("message"));

        Thread.sleep(1100);
        signInAndConnect(jon);
        Servers.waitFor(() -> db.getAllChatesByUserID(Long.parseLong(ivy), Long.parseLong(jon),
                Long.parseLong(jonTrip), Long.parseLong(ivyTrip)).getCount() == 2);
        Cursor received = db.getAllChatesByTripID(ivyTrip + "," + jonTrip);
        received.moveToLast();
        assertEquals("other", received.getString(received.getColumnIndexOrThrow("origin")));
        assertEquals(ivy, received.getString(received.getColumnIndexOrThrow("user_id")));
        ChatScreenActivity jonsChat = chat(ivy, jonTrip, ivyTrip);
        assertTrue(shown(jonsChat), shown(jonsChat).endsWith("other:Coffee at noon?;"));
    }
}
