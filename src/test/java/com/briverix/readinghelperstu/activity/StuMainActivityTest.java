/*
 * Checks the home screen after login: the greeting, the unfinished-work badges, the three screens
 * it opens, and the exit dialog that back and the arrow both show. One test gives the extension
 * work a recording in the server data, so its unfinished count drops to zero.
 */
package com.briverix.readinghelperstu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.briverix.readinghelperstu.AppTestBase;
import com.briverix.readinghelperstu.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;

public class StuMainActivityTest extends AppTestBase {


    @Test
    public void homeShowsNameAndCountsAndOpensScreens() {
        StuMainActivity home = logIn("xiaoming", "123456");
        assertEquals("王小明同学", text(home, R.id.stu_title_tv));
        // The one unfinished textbook work in the default data gives badge 1.
        assertEquals("1", text(home, R.id.reading_kn_num));
        assertEquals(View.VISIBLE, home.findViewById(R.id.reading_kw_num).getVisibility());
        click(home, R.id.reading_kn);
        next(home, Stu_KN.class);
        click(home, R.id.reading_kw);
        next(home, Stu_KW.class);
        click(home, R.id.stu_title_setting);
        next(home, SettingActivity.class);
    }

    @Test
    public void zeroCountHidesItsBadge() throws Exception {
        // Filling the empty file and length fields of record 505 turns the only unfinished
        // extension work into a finished one, so the count is 0 and its badge is GONE.
        server().load(SchoolServer.defaultData().replace("505|21|1001|2026-12-03 08:00||", "505|21|1001|2026-12-03 08:00|sample.mp3|3"));
        StuMainActivity home = logIn("xiaoming", "123456");
        assertEquals(View.VISIBLE, home.findViewById(R.id.reading_kn_num).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.reading_kw_num).getVisibility());
    }

    @Test
    public void backAndArrowAskBeforeExit() {
        StuMainActivity home = logIn("xiaoming", "123456");
        home.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出程序", shadowOf(dialog).getTitle().toString());
        // The neutral button only closes the dialog.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(!dialog.isShowing());
        click(home, R.id.fh_arrow_img);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // ExitTrap runs the positive click and returns the status the app exits with, here 0.
        assertEquals(0, com.briverix.readinghelperstu.ExitTrap.exitStatus(
                () -> clickDialogButton(AlertDialog.BUTTON_POSITIVE)));
    }
}
