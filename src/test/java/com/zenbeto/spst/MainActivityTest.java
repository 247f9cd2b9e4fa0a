/*
 * Checks the start screen's two paths: without the isLoggedIn preference its login button opens
 * the Facebook login activity, and with that preference set a newly built start screen goes
 * straight to the timeline activity.
 */
package com.zenbeto.spst;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Servers.start(context);
    }

    @Test
    public void signedOutUserLogsInWithFacebookAndSignedInUserSeesTheTimeline() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.login_button).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isLoggedIn", true).commit();
        // The preference is set before a second activity is built, and that new instance starts
        // the timeline.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MTCRichGraphicsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
