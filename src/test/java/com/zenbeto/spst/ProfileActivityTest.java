/*
 * Drives the profile form shown to a new user, with the Facebook /me answer placed in
 * MainActivity.me. The first test fills in age and a suggested hometown, saves, and checks the
 * user on the server, the preferences, the local user row and the local trips. The second test
 * walks through the form's refusal messages in turn.
 */
package com.zenbeto.spst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import appserver.AppServer;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import util.DBOperations;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    Application context;
    AppServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = Servers.start(context);
        // Facebook is not reachable here: its /me answer stands in, made with the SDK's own factory.
        MainActivity.me = GraphObject.Factory.create(new JSONObject(
                "{\"id\":\"4711\",\"first_name\":\"Anna\",\"gender\":\"female\"}"), GraphUser.class);
    }

    /**
     * Opens the form with the id extra set to New User, as both tests need.
     */
    ProfileActivity open() {
        return Robolectric.buildActivity(ProfileActivity.class,
                new Intent(context, ProfileActivity.class).putExtra("id", "New User")).setup().get();
    }

    /** Types into the hometown field, then picks the first suggestion of that city. */
    static void pickHometown(ProfileActivity activity, String typed, String city) {
        // Characters are appended one at a time, as typing would add them, so the suggestions
        // refresh; the adapter is then scanned for the first entry that begins with the city and a
        // comma.
        AutoCompleteTextView hometown = activity.findViewById(R.id.hometown);
        for (char c : typed.toCharArray()) {
            hometown.append(String.valueOf(c));
        }
        int position = 0;
        while (!hometown.getAdapter().getItem(position).toString().startsWith(city + ",")) {
            position++;
        }
        // The listener is called directly with no parent or view, so it has to work from the
        // position alone.
        hometown.getOnItemClickListener().onItemClick(null, null, position, position);
    }

    @Test
    public void newUserFillsTheFormAndReachesTheTimeline() throws Exception {
        ProfileActivity activity = open();
        assertEquals("Anna", ((EditText) activity.findViewById(R.id.first_name)).getText().toString());
        // Name and gender come from the /me answer, with female shown as Female.
        assertEquals("Female", ((EditText) activity.findViewById(R.id.gender)).getText().toString());
        ((EditText) activity.findViewById(R.id.age)).setText("29");
        pickHometown(activity, "L", "Lisbon");
        assertEquals("Lisbon", ((EditText) activity.findViewById(R.id.hometown)).getText().toString());
        // Picking Lisbon fills the country field with Portugal, and the server later stores the
        // code PT.
        assertEquals("Portugal", ((EditText) activity.findViewById(R.id.country)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The timeline is started only once saving is done, so waiting for any started activity
        // waits for the whole save.
        Servers.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MTCRichGraphicsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Map<String, String> onServer = null;
        // The server's user is found by the Facebook id from the /me answer.
        for (Map<String, String> user : server.users.values()) {
            if ("4711".equals(user.get("fb_user_id"))) {
                onServer = user;
            }
        }
        assertEquals("Lisbon", onServer.get("hometown"));
        assertEquals("PT", onServer.get("user_cc"));
        String id = PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", "");
        // The signed-in state is kept in preferences, with user_id equal to the server's id and
        // isLoggedIn set, and the local row copies the server's chat id.
        assertEquals(onServer.get("id"), id);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isLoggedIn", false));
        Cursor row = new DBOperations(context).getUser(Long.parseLong(id));
        assertTrue(row.moveToFirst());
        assertEquals(onServer.get("chatuserid"), row.getString(row.getColumnIndexOrThrow("user_chat_id")));
        // Two trips are expected under filter All for the new user right after saving.
        assertEquals(2, new DBOperations(context).getAllTrips(Long.parseLong(id), "All").getCount());
    }

    @Test
    public void formChecksRefuseBadInput() throws Exception {
        ProfileActivity activity = open();
        pickHometown(activity, "Pa", "Paris");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Age is still empty on this first save, so the general message comes first.
        assertEquals("Please fill all the details..", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.age)).setText("29");
        ((EditText) activity.findViewById(R.id.first_name)).setText("Anna2");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // A digit in the name is refused.
        assertEquals("Name can contains alphabets only.", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.first_name)).setText("Anna");
        ((EditText) activity.findViewById(R.id.hometown)).append("x");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Text added after a suggestion was picked makes the hometown count as unselected again,
        // and none of the refused saves may register Anna on the server.
        assertEquals("Please select the hometown from suggested list only.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.users.isEmpty() || !server.users.values().iterator().next().get("name").equals("Anna"));

        // An account that shares no gender still opens the form
        MainActivity.me = GraphObject.Factory.create(new JSONObject(
                "{\"id\":\"4712\",\"first_name\":\"Bo\"}"), GraphUser.class);
        // Without a gender in /me the field stays empty and the form still opens.
        assertEquals("", ((EditText) open().findViewById(R.id.gender)).getText().toString());
    }
}
