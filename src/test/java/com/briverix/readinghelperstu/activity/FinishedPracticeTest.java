/*
 * Drives the finished-practice screens of the textbook and extension lists against the test school
 * server, checking what they show, how praise and its repeat refusal work, and who may delete a
 * recording. Each test reaches its screen from the home screen through openWork, so the screen is
 * built from whatever server data is loaded at that moment. Tests that need other data call
 * server().load with the default data changed by plain string replacement. Stored work counts are
 * read back from the app's shared preferences to see what a delete did.
 */
package com.briverix.readinghelperstu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.briverix.readinghelperstu.AppTestBase;
import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.config.CommonUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;

public class FinishedPracticeTest extends AppTestBase {

    private static StuFinishActivity openTextbook() {
        // Goes through the textbook entry, the finished tab and its list to the first finished
        // row, and returns the practice screen that row starts.
        return openWork(R.id.reading_kn, Stu_KN.class, R.id.kn_finish, R.id.kn_finish_list, StuFinishActivity.class);
    }

    private static StuFinish_KWActivity openExtension() {
        return openWork(R.id.reading_kw, Stu_KW.class, R.id.kw_finish, R.id.kw_finish_list, StuFinish_KWActivity.class);
    }

    /**
     * Calls the list's long-click listener directly instead of dispatching a touch, and passes the
     * position as both position and row id.
     */
    private static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
    }

    /**
     * Only counts as offered when the newest dialog is still showing and its message is the delete
     * question, so no dialog, or a closed one left from an earlier step, reads as false.
     */
    private static boolean deleteOffered() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && "是否删除录音".equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    /**
     * Reads the count stored under the given string resource's key; -1 means nothing was stored.
     */
    private static int count(Activity screen, int key) {
        return CommonUtil.getSharedPreferences(screen).getInt(screen.getString(key), -1);
    }

    @Test
    public void textbookPracticeShowsDetailsAndRecordings() {
        StuFinishActivity screen = openTextbook();
        ListView list = screen.findViewById(R.id.stu_finish_list);
        View own = row(list, 0);
        assertEquals("课本练习", text(screen, R.id.stu_title_tv));
        assertEquals("2026-12-02 08:00", text(screen, R.id.stu_buzhi_time));
        assertEquals("读出秋天的美。", text(screen, R.id.stu_fanyin_con));
        // Its example has no audio: no play button.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.stu_fanyin_btn).getVisibility());
        assertEquals("王小明", text(own, R.id.kn_finish_item_name));
        // The server record gives the length in seconds, 3, which the row shows as minutes and
        // two-digit seconds.
        assertEquals("0:03", text(own, R.id.kn_finish_item_playtime));
        assertEquals("1", text(own, R.id.kn_finish_item_praisenum));
        // The classmate's row shows no play button.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.kn_finish_item_play).getVisibility());
    }

    @Test
    public void praiseCountsOnceAndIsSeenByLaterRequests() {
        StuFinishActivity screen = openTextbook();
        ListView list = screen.findViewById(R.id.stu_finish_list);
        View praise = row(list, 0).findViewById(R.id.kn_finish_item_praise);
        praise.performClick();
        // The count rises from 1 to 2 on the tap itself, before the server's reply toast is
        // awaited.
        assertEquals("2", text(row(list, 0), R.id.kn_finish_item_praisenum));
        idleUntilToast("点赞成功");
        // A second tap is refused and leaves the count at 2.
        praise.performClick();
        assertEquals("你已经点过赞了", toast());
        assertEquals("2", text(row(list, 0), R.id.kn_finish_item_praisenum));

        // Reopening from the same intent makes fresh requests, so the count of 2 and the refusal
        // show the praise is kept by the server and not only by the first screen.
        StuFinishActivity again = (StuFinishActivity) start(screen.getIntent());
        assertEquals("2", text(row(again.findViewById(R.id.stu_finish_list), 0), R.id.kn_finish_item_praisenum));
        row(again.findViewById(R.id.stu_finish_list), 0).findViewById(R.id.kn_finish_item_praise).performClick();
        assertEquals("你已经点过赞了", toast());
    }

    @Test
    public void tappingARowShowsWhoPraisedIt() {
        StuFinishActivity screen = openTextbook();
        ListView list = screen.findViewById(R.id.stu_finish_list);
        list.performItemClick(row(list, 0), 0, 0);
        PraiseMembersListActivity praisers = next(screen, PraiseMembersListActivity.class);
        assertEquals("点赞人员列表", text(praisers, R.id.stu_title_tv));
        ListView names = praisers.findViewById(R.id.praise_list_person);
        // The praiser list fills after its own request, so the test waits for an adapter before
        // counting.
        idleUntil(() -> names.getAdapter() != null);
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("李小红", names.getAdapter().getItem(0));
    }

    @Test
    public void longPressDeletesOnlyOwnRecording() {
        StuFinishActivity screen = openTextbook();
        ListView list = screen.findViewById(R.id.stu_finish_list);
        // Row 1 belongs to a classmate.
        longPress(list, 1);
        assertFalse("no delete offered on a classmate's row", deleteOffered());

        longPress(list, 0);
        assertTrue(deleteOffered());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        idleUntilToast("删除成功");
        // Deleting the own recording makes the work unfinished again, so the stored textbook count
        // goes from 1 to 2.
        assertEquals(2, count(screen, R.string.shared_key_KNwork));
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.kn_finish_item_play).getVisibility());
        // A second delete of the same row: nothing is there any more, and the count stays.
        longPress(list, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        idleUntilToast("录音不存在");
        assertEquals(2, count(screen, R.string.shared_key_KNwork));
        // The server has it unfinished again: the home badge counts it after a new login.
        assertEquals("2", text(logIn("xiaoming", "123456"), R.id.reading_kn_num));
    }

    @Test
    public void deletingAnUnknownRecordingShowsTheServerCode() throws Exception {
        StuFinishActivity screen = openTextbook();
        ListView list = screen.findViewById(R.id.stu_finish_list);
        // The first row is fetched while the default data is still loaded; the replacement then
        // leaves the server with no assignment record 503, so deleting that recording is answered
        // as not existing and the count stays at 1.
        row(list, 0);
        server().load(SchoolServer.defaultData().replace("assign|503|", "assign|599|"));
        longPress(list, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        idleUntilToast("录音不存在");
        assertEquals(1, count(screen, R.string.shared_key_KNwork));
    }

    @Test
    public void extensionPracticeShowsPraisesAndDeletes() {
        StuFinish_KWActivity screen = openExtension();
        ListView list = screen.findViewById(R.id.stu_finish_list);
        View own = row(list, 0);
        assertEquals("拓展练习", text(screen, R.id.stu_title_tv));
        assertEquals("2026-12-04 08:00", text(screen, R.id.stu_buzhi_time));
        assertEquals("1:05", text(own, R.id.kw_finish_item_playtime));
        // Extension praise starts at 0, so one tap shows 1.
        own.findViewById(R.id.kw_finish_item_praise).performClick();
        assertEquals("1", text(row(list, 0), R.id.kw_finish_item_praisenum));
        row(list, 0).findViewById(R.id.kw_finish_item_praise).performClick();
        assertEquals("你已经点过赞了", toast());

        longPress(list, 1);
        assertFalse(deleteOffered());
        longPress(list, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        idleUntilToast("删除成功");
        // As with the textbook, the delete raises the stored extension count, here to 2.
        assertEquals(2, count(screen, R.string.shared_key_KWwork));
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.kw_finish_item_play).getVisibility());
    }

    @Test
    public void recordingLengthOfZeroShowsAsTheRowsFormatAsks() throws Exception {
        // Sets the last field of both own records, the length in seconds, to 0. Compared with 3
        // giving 0:03 and 65 giving 1:05, the textbook row then shows 0:00 while the extension row
        // shows a bare 0, so each row kind formats the same length its own way.
        server().load(SchoolServer.defaultData().replace("503|12|1001|2026-12-02 08:00|sample.mp3|3", "503|12|1001|2026-12-02 08:00|sample.mp3|0")
                .replace("507|22|1001|2026-12-04 08:00|sample.mp3|65", "507|22|1001|2026-12-04 08:00|sample.mp3|0"));
        assertEquals("0:00", text(row(openTextbook().findViewById(R.id.stu_finish_list), 0), R.id.kn_finish_item_playtime));
        assertEquals("0", text(row(openExtension().findViewById(R.id.stu_finish_list), 0), R.id.kw_finish_item_playtime));
    }
}
