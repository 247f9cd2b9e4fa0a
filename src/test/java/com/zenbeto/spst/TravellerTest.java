/*
 * Signs one user in and creates a second only on the stub, then copies a minimal row for that
 * second user into the local database so screens opened with their id can find them. The profile
 * test goes through the menu popup's flag, report and block entries and waits on the stub's
 * records for each. The unblock tests drive the blocked list's multi-choice action mode, check the
 * stub's relations and the local friend_status and blocked_by values, and check highlighting after
 * a scroll.
 */
package com.zenbeto.spst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import appserver.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import util.DBOperations;

/** Another traveller's profile (flag, report, block) and the blocked users screen. */
@RunWith(RobolectricTestRunner.class)
public class TravellerTest {

    Application context;
    AppServer server;
    DBOperations db;
    String me, eve;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = Servers.start(context);
        db = new DBOperations(context);
        me = Servers.user(context, "Kim", "female", "Paris", "FR", true);
        // signIn is false, so this user exists only on the stub until the row below is stored
        // locally.
        eve = Servers.user(context, "Eve", "female", "Rome", "IT", false);
        ContentValues row = new ContentValues();
        row.put("user_id", eve);
        row.put("name", "Eve");
        row.put("age", "30");
        row.put("user_country_code", "IT");
        db.addUserToDB(Long.parseLong(eve), row);
    }

    /**
     * Idling after the click lets the work the click posts run, such as closing this dialog and
     * showing the next, before the caller looks for the latest dialog.
     */
    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileFlagReportAndBlockReachTheServer() {
        Profile_user profile = Robolectric.buildActivity(Profile_user.class,
                new Intent(context, Profile_user.class).putExtra("id", eve)).setup().get();
        assertEquals("Eve", ((EditText) profile.findViewById(R.id.user_first_name)).getText().toString());

        shadowOf(profile).clickMenuItem(R.id.action_filter);
        // Popup entry 0 is expected to flag, 2 to report and 1 to block.
        ViewTripTest.chooseInPopup(0);
        click(ShadowDialog.getLatestDialog(), R.id.nagging);
        // The nagging button supplies the report comment itself; the stub's record must name the
        // other user in report_for and carry "nagging".
        Servers.waitFor(() -> server.flags.size() == 1);
        assertEquals(eve, server.flags.get(0).get("report_for"));
        assertEquals("nagging", server.flags.get(0).get("report_comment"));

        shadowOf(profile).clickMenuItem(R.id.action_filter);
        ViewTripTest.chooseInPopup(2);
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.free_texting)).setText("Rude messages");
        click(report, R.id.send_btn);
        Servers.waitFor(() -> server.reports.size() == 1);
        assertEquals(me, server.reports.get(0).get("report_from"));
        assertEquals("Rude messages", server.reports.get(0).get("report_comment"));

        shadowOf(profile).clickMenuItem(R.id.action_filter);
        ViewTripTest.chooseInPopup(1);
        // Blocking takes two confirmations in a row: confirm, then yes.
        click(ShadowDialog.getLatestDialog(), R.id.confirm);
        click(ShadowDialog.getLatestDialog(), R.id.yes_btn);
        // Polls the local blocked list; the block is then checked on the stub's single relation,
        // and the profile must be closing.
        Servers.waitFor(() -> db.getAllBlockedUsersByUserID(me).getCount() == 1);
        assertEquals("blocked", server.relations.values().iterator().next().get("status"));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void blockedUserIsUnblockedOnTheServerAndLeavesTheList() {
        // Creates the blocked relation on the stub directly, and marks the local row with
        // friend_status "1" and blocked_by set to the signed-in user.
        Servers.call(context, "set_relation.php", "user_id_1", me, "user_id_2", eve, "status", "blocked");
        ContentValues blocked = new ContentValues();
        blocked.put("friend_status", "1");
        blocked.put("blocked_by", me);
        db.addUserToDB(Long.parseLong(eve), blocked);

        UnblockUser screen = Robolectric.buildActivity(UnblockUser.class).setup().get();
        ListView list = screen.findViewById(R.id.list_unblock);
        assertEquals(1, list.getAdapter().getCount());
        // Lays the list out first so that the row exists as a view when it is checked.
        ViewTripTest.layout(list);
        list.setItemChecked(0, true);
        // Reads AbsListView's private action-mode field through reflection so the menu action can
        // be run as a tap would run it.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_block, 0);
        Servers.waitFor(() -> server.relations.isEmpty() && list.getAdapter().getCount() == 0);
        Cursor row = db.getUser(Long.parseLong(eve));
        row.moveToFirst();
        // Worked values after unblocking: the other user's row goes from friend_status "1" to "2"
        // and blocked_by is emptied, while the signed-in user's own row reads "-1".
        assertEquals("2", row.getString(row.getColumnIndexOrThrow("friend_status")));
        assertEquals("", row.getString(row.getColumnIndexOrThrow("blocked_by")));
        row = db.getUser(Long.parseLong(me));
        row.moveToFirst();
        assertEquals("-1", row.getString(row.getColumnIndexOrThrow("friend_status")));
    }

    @Test
    public void checkedRowIsHighlightedAfterTheListScrolls() {
        // Each of the 20 users, ids 100 to 119, is added twice under the same id; the second call
        // reuses the same ContentValues, which by then also holds friend_status and blocked_by.
        for (int i = 0; i < 20; i++) {
            ContentValues blocked = new ContentValues();
            blocked.put("user_id", 100 + i);
            blocked.put("name", "Blocked" + i);
            db.addUserToDB(100 + i, blocked);
            blocked.put("friend_status", "1");
            blocked.put("blocked_by", me);
            db.addUserToDB(100 + i, blocked);
        }
        UnblockUser screen = Robolectric.buildActivity(UnblockUser.class).setup().get();
        ListView list = screen.findViewById(R.id.list_unblock);
        ViewTripTest.layout(list);
        // Selecting the last row and laying out again scrolls it into view.
        list.setSelection(19);
        ViewTripTest.layout(list);
        list.setItemChecked(19, true);
        // Turns the adapter position into a child index: if position 12 is the first visible row,
        // row 19 is child 7.
        View last = list.getChildAt(19 - list.getFirstVisiblePosition());
        // 0xFF00FFFF is fully opaque cyan, the checked-row colour the test expects.
        assertEquals(0xFF00FFFF, ((ColorDrawable) last.getBackground()).getColor());
    }
}
