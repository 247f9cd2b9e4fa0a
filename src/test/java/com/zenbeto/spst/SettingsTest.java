/*
 * Runs the settings screen of a signed-in user against the stub app server that Servers.start
 * prepares. Each test starts with a cleared stub, reset app state and one user who is created on
 * the stub and signed in locally. The first test follows the timeline menu into settings and
 * checks which activity each preference row starts. The second turns hometown sharing on, submits
 * a trip search, and waits until both the stub and the local database hold one hometown trip that
 * spans the gap between the stored trip and the searched dates.
 */
package com.zenbeto.spst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import appserver.AppServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import util.DBOperations;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Application context;
    AppServer server;
    /**
     * Server id of the user signed in by setUp; the profile edit intent must carry this exact id.
     */
    String me;

    /**
     * Servers.start must run before Servers.user, because start clears the stub's users and trips
     * and points KEY_SERVER_HOST at the stub. Servers.user then posts to that host and writes into
     * the freshly reset database.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = Servers.start(context);
        me = Servers.user(context, "Lena", "female", "Paris", "FR", true);
    }

    /**
     * Takes the next intent from the shadow's queue of started activities and returns its target
     * class name. Each call consumes one intent in start order, and it throws when nothing was
     * started, because the null intent is dereferenced.
     */
    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsOpenFromTheTimelineAndReachTheOtherScreens() {
        MTCRichGraphicsActivity timeline = Robolectric.buildActivity(MTCRichGraphicsActivity.class).setup().get();
        shadowOf(timeline).clickMenuItem(R.id.action_settings);
        assertEquals(UserSettingActivity.class.getName(), started(timeline));

        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Both view arguments are null, so only the position picks the row. The test expects 2 to
        // open the profile, 3 the unblock list, 4 the about screen and 5 the contact screen.
        screen.onItemClick(null, null, 2, 2);
        Intent edit = shadowOf(settings).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(me, edit.getStringExtra("id"));
        // isEditMode defaults to false here, so the assertion only passes if the intent really
        // sets it to true.
        assertTrue(edit.getBooleanExtra("isEditMode", false));
        screen.onItemClick(null, null, 3, 3);
        assertEquals(UnblockUser.class.getName(), started(settings));
        screen.onItemClick(null, null, 4, 4);
        assertEquals(AboutUsActivity.class.getName(), started(settings));
        screen.onItemClick(null, null, 5, 5);
        assertEquals(ContactUsActivity.class.getName(), started(settings));
    }

    @Test
    public void sharingTheHometownFillsTheGapBetweenTwoTrips() throws Exception {
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        // Row 0 is the hometown switch; clicking it must store true under the "hometown"
        // preference before any search is made.
        settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hometown", false));
        // Stores a Rome trip from day 10 to day 12 on both the stub and the local database, so the
        // gap to the later search opens at day 12.
        ViewTripTest.myTrip(context, me, "Rome", 10, 12, "All");

        // Searches Tokyo from day 20 to day 25; the hometown trip should therefore fill days 12 to
        // 20.
        WhoIsTravelling who = Robolectric.buildActivity(WhoIsTravelling.class,
                new Intent(context, WhoIsTravelling.class).putExtra("start", Servers.day(20))
                        .putExtra("end", Servers.day(25)).putExtra("place", "Tokyo")
                        .putExtra("country_code", "JP")).setup().get();
        who.findViewById(R.id.btn_submit).performClick();
        // The submit does its network work off the main thread; waitFor keeps idling the main
        // looper until a dialog with an OK button is showing.
        Servers.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_ok) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        done.findViewById(R.id.button_ok).performClick();

        List<Map<String, String>> home = new ArrayList<Map<String, String>>();
        // The list is cleared on each poll so that trips counted on an earlier pass are not
        // counted twice; the wait ends only when exactly one Paris trip exists.
        Servers.waitFor(() -> {
            home.clear();
            for (Map<String, String> trip : server.trips.values()) {
                if (trip.get("trip_city").equals("Paris")) {
                    home.add(trip);
                }
            }
            return home.size() == 1;
        });
        // Worked case: the Rome trip ends at day(12) and the search starts at day(20), so the
        // Paris trip must run from day(12) to day(20), carrying the hometown's country code FR.
        assertEquals(Servers.day(12), home.get(0).get("trip_startdate"));
        assertEquals(Servers.day(20), home.get(0).get("trip_enddate"));
        assertEquals("FR", home.get(0).get("trip_cc"));
        // The local copy is written in the background as well, so it is polled rather than read
        // once.
        Servers.waitFor(() -> new DBOperations(context).getAllHomeTownTrips("Paris", Long.parseLong(me)).getCount() == 1);
        MTCRichGraphicsActivity timeline = Robolectric.buildActivity(MTCRichGraphicsActivity.class).setup().get();
        assertTrue(TimelineTest.cities(timeline).contains("Paris"));
    }
}
