package com.zenbeto.spst;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import appserver.AppServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.junit.Assert;

import service.SPSTService;
import util.DBConstants;
import util.DBOperations;
import util.MySQLiteHelper;

/**
 * The host's part for tests and the start: one stub app server and one prosody for the whole
 * run, the app's settings pointed at them, and a fresh database for every test.
 */
public final class Servers {

    public static final File CHAT_CONFIG = new File("stubs/prosody/prosody.cfg.lua").getAbsoluteFile();
    /**
     * Null until the first start; static, so one app server and one prosody serve every test in
     * the JVM.
     */
    static AppServer app;
    static int chatPort;

    private Servers() {
    }

    /** Starts both servers once, points the app at them and gives the app a new database. */
    public static AppServer start(Context context) throws Exception {
        // Only the first call starts the servers; every later call just resets shared state and
        // settings.
        if (app == null) {
            File chatDir = Files.createTempDirectory("spst-prosody").toFile();
            // The OS picks a port by binding port 0, and the socket is closed before prosody binds
            // it.
            chatPort = freePort();
            ProcessBuilder pb = new ProcessBuilder("prosody", "-F", "--config", CHAT_CONFIG.getPath())
                    .redirectErrorStream(true).redirectOutput(new File(chatDir, "prosody.log"));
            pb.environment().put("SPST_PROSODY_DIR", chatDir.getPath());
            pb.environment().put("SPST_XMPP_PORT", String.valueOf(chatPort));
            final Process prosody = pb.start();
            // Nothing else stops prosody, so the JVM's exit hook kills it.
            Runtime.getRuntime().addShutdownHook(new Thread(prosody::destroy));
            // Prosody starts in the background; this polls until a TCP connect succeeds, failing
            // the run after 20 seconds.
            waitFor(() -> {
                try (Socket s = new Socket("127.0.0.1", chatPort)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            app = new AppServer(freePort(), CHAT_CONFIG, chatDir);
        }
        // The stub server's stores are emptied per test, so counts and lookups in a test see only
        // its own rows.
        app.users.clear();
        app.trips.clear();
        app.relations.clear();
        // Clears MySQLiteHelper's static instance field by reflection, so the helper from an
        // earlier test is not reused.
        Field instance = MySQLiteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Screens left open by an earlier test are not open any more
        ChatScreenActivity.isActive = false;
        MTCRichGraphicsActivity.isActive = false;
        ViewTripActivity.isActive = false;
        // Drops a chat connection left by an earlier test so the service does not keep talking on
        // it.
        if (SPSTService.connection != null) {
            SPSTService.connection.disconnect();
            SPSTService.connection = null;
        }
        // commit writes synchronously, so the app reads the new hosts on its very next request.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(DBConstants.KEY_SERVER_HOST, "127.0.0.1:" + app.getPort())
                .putString(DBConstants.KEY_CHAT_HOST, "127.0.0.1:" + chatPort).commit();
        return app;
    }

    /** Calls a script of the app server with the app's own client. */
    public static JSONObject call(Context context, String script, String... params) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i < params.length; i += 2) {
            list.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        return new JSONParser(context).makeHttpRequest(DBConstants.HOST + script, "POST", list);
    }

    /** A user made on the server; with signIn, also stored and signed in as ProfileActivity does. */
    public static String user(Context context, String name, String gender, String hometown, String cc,
            boolean signIn) throws Exception {
        // The fb id is "fb" plus the name and the age is always 30; the local row below must
        // repeat the same values.
        JSONObject json = call(context, "create_user.php", "fb_user_id", "fb" + name, "name", name,
                "age", "30", "gender", gender, "hometown", hometown, "country", "Country of " + cc,
                "user_cc", cc);
        // getString throws JSONException when the reply has no returnid.
        String id = json.getString("returnid");
        if (signIn) {
            ContentValues row = new ContentValues();
            row.put("user_id", id);
            row.put("fb_user_id", "fb" + name);
            row.put("name", name);
            row.put("age", "30");
            row.put("gender", gender);
            row.put("hometown", hometown);
            row.put("user_country_code", cc);
            row.put("user_chat_id", json.getString("chatuserid"));
            row.put("user_chat_pass", json.getString("chatuserpassword"));
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isLoggedIn", true)
                    .putString("user_id", id).putString("name", name).commit();
            DBOperations db = new DBOperations(context);
            db.addUserToDB(Long.parseLong(id), row);
            db.updateDBOnStartUp();
        }
        return id;
    }

    /** A trip made on the server for that user, in days from today. */
    public static String trip(Context context, String userId, String city, String cc, int from, int to,
            String purpose, String workGroup) throws Exception {
        return call(context, "create_trip.php", "userid", userId, "city", city, "trip_cc", cc,
                "startdate", day(from), "enddate", day(to), "purpose", purpose, "work_group", workGroup,
                "kids_age", "").getString("returnid");
    }

    /** Midnight, days from today, as the app writes dates. */
    public static String day(int offset) {
        // Offset 0 is today; negative offsets give past days.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        // Locale.US keeps the digits ASCII whatever the default locale; the time part is always
        // 00:00:00.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()) + " 00:00:00";
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    public static void waitFor(BooleanSupplier condition) {
        // Deadline of 20 seconds from now for the whole wait.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Only the main thread may idle the main looper; from any other thread this just
            // polls.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // 25 ms between polls keeps background tasks from being starved.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Assert.fail("condition not met in time");
    }
}
