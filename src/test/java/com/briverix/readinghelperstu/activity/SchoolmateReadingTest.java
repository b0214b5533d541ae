/*
 * Exercises the classmates' reading list reached from the unfinished textbook practice: praising a
 * classmate, the refusal of a second praise, the list of who praised, a failed praise that can be
 * sent again, and the popup that plays a row's recording. openMates waits for the practice details
 * before pressing the classmates' button, so each test starts on a filled list. The player test
 * moves the main looper's clock by hand to drive the popup's timer and its closing at the end of
 * the clip.
 */
package com.briverix.readinghelperstu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briverix.readinghelperstu.AppTestBase;
import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.config.CommonUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class SchoolmateReadingTest extends AppTestBase {

    /** The classmates' list of the unfinished textbook practice, as its "同学朗读" opens it. */
    private static StuSchoolmateReading openMates() {
        StuUnfinishActivity screen = openWork(R.id.reading_kn, Stu_KN.class, R.id.kn_unfinish, R.id.kn_unfinish_list,
                StuUnfinishActivity.class);
        // The assignment time appearing marks the details request as answered; only then is the
        // button pressed.
        idleUntil(() -> text(screen, R.id.stu_buzhi_time).length() > 0);
        click(screen, R.id.stu_unfinish_school_reading);
        return next(screen, StuSchoolmateReading.class);
    }

    @Test
    public void classmatesAreListedPraisedAndShowWhoPraised() {
        StuSchoolmateReading mates = openMates();
        ListView list = mates.findViewById(R.id.stu_schoolmate_list);
        // Row 0 shows no play button; row 1, a classmate with a 3-second recording, does.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.kn_unfinish_item_play).getVisibility());
        View hong = row(list, 1);
        assertEquals("李小红", text(hong, R.id.kn_unfinish_item_name));
        assertEquals("0:03", text(hong, R.id.kn_unfinish_item_playtime));
        hong.findViewById(R.id.kn_unfinish_item_praise).performClick();
        // The count goes from 0 to 1 on the tap, before the server's reply.
        assertEquals("1", text(row(list, 1), R.id.kn_unfinish_item_praisenum));
        idleUntilToast("点赞成功");
        row(list, 1).findViewById(R.id.kn_unfinish_item_praise).performClick();
        assertEquals("你已经点过赞了", toast());

        // Tapping the row itself, not its praise button, opens the list of who praised it, which
        // now holds the logged-in student.
        list.performItemClick(row(list, 1), 1, 1);
        PraiseMembersListActivity praisers = next(mates, PraiseMembersListActivity.class);
        ListView names = praisers.findViewById(R.id.praise_list_person);
        idleUntil(() -> names.getAdapter() != null);
        assertEquals("王小明", names.getAdapter().getItem(0));
    }

    @Test
    public void praiseThatFailsCanBeGivenAgain() {
        StuSchoolmateReading mates = openMates();
        ListView list = mates.findViewById(R.id.stu_schoolmate_list);
        String schoolUrl = mates.getString(R.string.shared_key_school_url);
        // Storing a school address on a port that gives no answer makes the next praise request
        // fail; commit writes it at once so that request reads it.
        CommonUtil.getSharedPreferences(mates).edit().putString(schoolUrl, "http://127.0.0.1:1/study").commit();
        row(list, 1).findViewById(R.id.kn_unfinish_item_praise).performClick();
        idleUntilToast("点赞失败");
        // A failed praise leaves the count at 0 and the row not marked as praised, so the next tap
        // is sent again.
        assertEquals("0", text(row(list, 1), R.id.kn_unfinish_item_praisenum));

        // Restoring the test server's address lets the same tap succeed.
        CommonUtil.getSharedPreferences(mates).edit().putString(schoolUrl, "http://127.0.0.1:18080/study").commit();
        row(list, 1).findViewById(R.id.kn_unfinish_item_praise).performClick();
        idleUntilToast("点赞成功");
        assertEquals("1", text(row(list, 1), R.id.kn_unfinish_item_praisenum));
    }

    @Test
    public void leavingTheScreenClosesThePlayer() {
        StuSchoolmateReading mates = openMates();
        row(mates.findViewById(R.id.stu_schoolmate_list), 1).findViewById(R.id.kn_unfinish_item_play).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Destroying the screen has to dismiss the popup it opened.
        destroy(mates);
        assertFalse(popup.isShowing());
    }

    @Test
    public void playerPopupPlaysPausesSeeksAndClosesAtTheEnd() throws Exception {
        StuSchoolmateReading mates = openMates();
        ListView list = mates.findViewById(R.id.stu_schoolmate_list);
        row(list, 1).findViewById(R.id.kn_unfinish_item_play).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        Button playing = content.findViewById(R.id.play_popup_playing);
        // The loading view is hidden once the player is ready; the timer counts only from then.
        idleUntil(() -> content.findViewById(R.id.loading).getVisibility() == View.INVISIBLE);
        // The player's timer reports every 0.9 s while playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> "0:03".equals(((TextView) content.findViewById(R.id.play_time_right)).getText().toString()));
        // After one second of looper time the elapsed side reads 0:01 and the total side the
        // clip's 0:03.
        assertEquals("0:01", ((TextView) content.findViewById(R.id.play_time_left)).getText().toString());

        // Each tap toggles between paused and playing, seen through the drawable resource the
        // button's background was made from.
        playing.performClick();
        assertEquals(R.mipmap.poup_play, shadowOf(playing.getBackground()).getCreatedFromResId());
        playing.performClick();
        assertEquals(R.mipmap.poup_paues, shadowOf(playing.getBackground()).getCreatedFromResId());

        SeekBar seekBar = content.findViewById(R.id.music_progress);
        // The seek bar is given a 1000-pixel width by hand, so a tap at x 500 lands near the
        // middle and progress is expected between 40 and 60.
        seekBar.layout(0, 0, 1000, 60);
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 30, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 500, 30, 0));
        assertTrue(seekBar.getProgress() > 40 && seekBar.getProgress() < 60);

        // Three more seconds of looper time run past the end of the 3-second clip even from its
        // middle, and the popup closes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(popup.isShowing());
    }
}
