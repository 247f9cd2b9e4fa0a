/*
 * Checks two app-wide flows against the server returned by Servers.start: the database file
 * uploaded when the app exits and then restored from a backup file, and the About Us and Contact
 * Us screens' titles and Up navigation.
 */
package com.zenbeto.spst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;
import util.MySQLiteHelper;

/** Database backup and restore, About Us and Contact Us. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The app's own Application subclass, because onExitApp and restoreDataBase are its methods
     * and not the platform's.
     */
    Application app;
    /**
     * Holds the server whose uploads map shows what the app sent.
     */
    AppServer server;

    @Before
    public void setUp() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        server = Servers.start(app);
    }

    @Test
    public void exitUploadsTheDatabaseAndRestoreCopiesAFileOverIt() throws Exception {
        String me = Servers.user(app, "Mia", "female", "Paris", "FR", true);
        File db = new File(MySQLiteHelper.DB_PATH + MySQLiteHelper.DB_NAME);
        app.onExitApp();
        // The upload is keyed by the user id plus ".db" and arrives asynchronously, so the test
        // polls for it before comparing its bytes with the database file on disk.
        Servers.waitFor(() -> server.uploads.containsKey(me + ".db"));
        assertArrayEquals(Files.readAllBytes(db.toPath()), server.uploads.get(me + ".db"));

        File backup = File.createTempFile("backup", ".db");
        Files.write(backup.toPath(), server.uploads.get(me + ".db"));
        // Restoring writes the backup's bytes over the database file and then deletes the backup,
        // so a second call on the same path must throw IOException.
        app.restoreDataBase(backup.getPath());
        assertArrayEquals(server.uploads.get(me + ".db"), Files.readAllBytes(db.toPath()));
        assertFalse(backup.exists());
        try {
            app.restoreDataBase(backup.getPath());
            fail("a missing backup is not restored");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aboutAndContactShowTheirTitlesAndGoBackAsTheCodeSays() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("About Us", about.getActionBar().getTitle());
        // Up on About Us only finishes the screen, while on Contact Us it also starts the timeline
        // activity before finishing.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());

        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        assertEquals("Contact Us", contact.getSupportActionBar().getTitle());
        shadowOf(contact).clickMenuItem(android.R.id.home);
        assertEquals(MTCRichGraphicsActivity.class.getName(),
                shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
        assertTrue(contact.isFinishing());
    }
}
