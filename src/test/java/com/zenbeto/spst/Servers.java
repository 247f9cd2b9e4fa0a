package com.zenbeto.spst;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import appserver.AppServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Assert;

import service.SPSTService;
import util.DBConstants;
import util.MySQLiteHelper;

/**
 * The host's part for tests and the start: one stub app server and one prosody for the whole
 * run, the app's settings pointed at them, and a fresh database for every test.
 */
public final class Servers {

    public static final File CHAT_CONFIG = new File("stubs/prosody/prosody.cfg.lua").getAbsoluteFile();
    static AppServer app;
    static int chatPort;

    private Servers() {
    }

    /** Starts both servers once, points the app at them and gives the app a new database. */
    public static AppServer start(Context context) throws Exception {
        if (app == null) {
            File chatDir = Files.createTempDirectory("spst-prosody").toFile();
            chatPort = freePort();
            ProcessBuilder pb = new ProcessBuilder("prosody", "-F", "--config", CHAT_CONFIG.getPath())
                    .redirectErrorStream(true).redirectOutput(new File(chatDir, "prosody.log"));
            pb.environment().put("SPST_PROSODY_DIR", chatDir.getPath());
            pb.environment().put("SPST_XMPP_PORT", String.valueOf(chatPort));
            final Process prosody = pb.start();
            Runtime.getRuntime().addShutdownHook(new Thread(prosody::destroy));
            waitFor(() -> {
                try (Socket s = new Socket("127.0.0.1", chatPort)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            app = new AppServer(freePort(), CHAT_CONFIG, chatDir);
        }
        Field instance = MySQLiteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SPSTService.connection = null;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(DBConstants.KEY_SERVER_HOST, "127.0.0.1:" + app.getPort())
                .putString(DBConstants.KEY_CHAT_HOST, "127.0.0.1:" + chatPort).commit();
        return app;
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Assert.fail("condition not met in time");
    }
}
