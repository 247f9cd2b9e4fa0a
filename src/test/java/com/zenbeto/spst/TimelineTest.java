/*
 * Checks the trip timeline against the stub server: how the rows are ordered between the header
 * rows, that a trip deleted on the server disappears on the next open, that a malformed reply
 * changes nothing, and that an unknown user id signs the user out. Each step opens a fresh
 * activity, because the rows are read as the activity builds them. The test swaps the server host
 * and the AsyncTask executor partway through and puts both back before the steps that need the
 * stub again.
 */
package com.zenbeto.spst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import util.DBConstants;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Servers.start(context);
    }

    /**
     * Reads the rows through the adapter's cursor rather than through views, so no layout is
     * needed. It returns an empty list while no adapter is set, which lets waitFor poll before the
     * load finishes. The header rows show up in the "city" column too.
     */
    static List<String> cities(MTCRichGraphicsActivity timeline) {
        List<String> cities = new ArrayList<String>();
        ListView list = timeline.findViewById(R.id.list3d);
        if (list.getAdapter() != null) {
            Cursor c = ((CursorAdapter) list.getAdapter()).getCursor();
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                cities.add(c.getString(c.getColumnIndexOrThrow("city")));
            }
        }
        return cities;
    }

    @Test
    public void timelineShowsTheServersTripsDropsRemovedOnesAndSignsOutUnknownUsers() throws Exception {
        String me = Servers.user(context, "Ben", "male", "Paris", "FR", true);
        String rome = Servers.trip(context, me, "Rome", "IT", 10, 14, "All", "Travelling alone");
        Servers.trip(context, me, "Tokyo", "JP", 20, 25, "All", "Travelling alone");

        MTCRichGraphicsActivity timeline = Robolectric.buildActivity(MTCRichGraphicsActivity.class).setup().get();
        // Worked order: Tokyo (day 20) is listed before Rome (day 10), both between the "Future
        // Trip" and "Past Trip" rows.
        Servers.waitFor(() -> cities(timeline).contains("Rome") && cities(timeline).contains("Tokyo"));
        assertEquals("[Future Trip, Tokyo, Rome, Past Trip]", cities(timeline).toString());

        // Deletes on the stub directly; only the reopened timeline must drop Rome.
        Servers.call(context, "delete_trip.php", "tripid", rome);
        MTCRichGraphicsActivity again = Robolectric.buildActivity(MTCRichGraphicsActivity.class).setup().get();
        Servers.waitFor(() -> !cities(again).contains("Rome"));
        assertEquals("[Future Trip, Tokyo, Past Trip]", cities(again).toString());

        // A reply without a success field neither empties the timeline nor signs the user out
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with HTTP 200 and this body, giving its exact byte length up front.
        broken.createContext("/", exchange -> {
            byte[] reply = "{\"message\":\"Database error\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        broken.start();
        // The stub's host is kept so that it can be restored for the unknown-user step below.
        String host = PreferenceManager.getDefaultSharedPreferences(context).getString(DBConstants.KEY_SERVER_HOST, "");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(DBConstants.KEY_SERVER_HOST, "127.0.0.1:" + broken.getAddress().getPort()).commit();
        // Running AsyncTask work on the calling thread makes the background part finish inside
        // setup. The idle that follows then delivers its result, so no waitFor is needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MTCRichGraphicsActivity failed = Robolectric.buildActivity(MTCRichGraphicsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        broken.stop(0);
        assertEquals("[Future Trip, Tokyo, Past Trip]", cities(failed).toString());
        // A null result means no activity was started, so the user was not sent away to sign in.
        assertNull(shadowOf(failed).getNextStartedActivity());
        // Puts the normal executor back before the steps that talk to the stub again.
        ShadowPausedAsyncTask.reset();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(DBConstants.KEY_SERVER_HOST, host).commit();

        // Switches to a user id other than the signed-in one; the test expects the server's reply
        // for it to sign the user out.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_id", "999").commit();
        MTCRichGraphicsActivity stranger = Robolectric.buildActivity(MTCRichGraphicsActivity.class).setup().get();
        // peek leaves the intent queued, so the next assertion can still consume it.
        Servers.waitFor(() -> shadowOf(stranger).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(stranger).getNextStartedActivity().getComponent().getClassName());
        // The default is true, so this passes only if isLoggedIn was actually written as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isLoggedIn", true));
        assertEquals("Your account has been blocked by admin.", ShadowToast.getTextOfLatestToast());
    }
}
