/*
 * Covers the unfinished-practice screens, where a student hears the example reading, records with
 * the microphone and uploads the result. Each test opens the first unfinished work of a list and
 * waits until its details are shown. Recording needs real time for the audio thread and advanced
 * looper time for the on-screen timer, which record arranges; the file lands in the audio folder
 * of external storage under the name the screen shows. An unsent recording is remembered in shared
 * preferences under the work's disposeid, 501 or 505, and uploads are checked against the stored
 * counts and the home badges.
 */
package com.briverix.readinghelperstu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.briverix.readinghelperstu.AppTestBase;
import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.config.CommonUtil;

import schoolserver.SchoolServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;

public class UnfinishedPracticeTest extends AppTestBase {

    /** Opens the first unfinished work of a list and waits for its details. */
    private static <T extends Activity> T open(int entry, Class<? extends Activity> listScreen, int tab, int listId, Class<T> screen) {
        // openWork returns as soon as the details screen starts; the wait on the assignment time
        // covers the request that fills it.
        T unfinished = openWork(entry, listScreen, tab, listId, screen);
        idleUntil(() -> text(unfinished, R.id.stu_buzhi_time).length() > 0);
        return unfinished;
    }

    private static StuUnfinishActivity openTextbook() {
        return open(R.id.reading_kn, Stu_KN.class, R.id.kn_unfinish, R.id.kn_unfinish_list, StuUnfinishActivity.class);
    }

    /** Records for the given seconds: real time for the microphone, clock time for the screen's timer. */
    private static void record(Activity screen, int seconds) throws InterruptedException {
        // The host's window manager shows the window; Robolectric leaves it hidden, and the timer,
        // a Chronometer, runs only while shown.
        screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Running the queued main-thread work lets the visibility change take effect before
        // recording starts.
        shadowOf(Looper.getMainLooper()).idle();
        click(screen, R.id.stu_unfinish_start);
        // Sleeping gives the recorder thread real time to capture audio for the given seconds.
        Thread.sleep(seconds * 1000L);
        // The looper clock then moves by the same time plus 100 ms, so the timer has passed the
        // last whole second: 3 seconds become 3100 ms and a shown length of 0'3".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 100));
        // A second tap on the start button stops the recording.
        click(screen, R.id.stu_unfinish_start);
    }

    private static File recording(Activity screen) {
        // The path joins the external storage root, the audio folder and the name the screen
        // shows, so it matches the file only while that name is shown.
        return new File(Environment.getExternalStorageDirectory() + "/audio/" + text(screen, R.id.stu_unfinish_mp3_name));
    }

    private static int knCount(Activity screen) {
        // -1 means no textbook count is stored.
        return CommonUtil.getSharedPreferences(screen).getInt(screen.getString(R.string.shared_key_KNwork), -1);
    }

    @Test
    public void textbookPracticeRecordsAndUploads() throws Exception {
        StuUnfinishActivity screen = openTextbook();
        assertEquals("2026-12-01 08:00", text(screen, R.id.stu_buzhi_time));
        assertTrue(text(screen, R.id.stu_shuoming_con).startsWith("秋天的雨"));
        assertEquals("请跟着范读,注意停顿和语气。", text(screen, R.id.stu_fanyin_con));
        // The example's length, in the minutes'seconds" form.
        assertEquals("0'3\"", text(screen, R.id.stu_fanyin_time));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stu_fanyin_btn).getVisibility());
        click(screen, R.id.stu_fanyin_btn);
        PopupWindow example = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(example.isShowing());
        // The example popup is closed before recording starts.
        example.dismiss();

        record(screen, 3);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stu_unfinish_mp3_layout).getVisibility());
        assertEquals("0'3\"", text(screen, R.id.stu_unfinish_mp3time));
        File mp3 = recording(screen);
        byte[] head = new byte[2];
        try (InputStream in = new FileInputStream(mp3)) {
            assertEquals(2, in.read(head));
        }
        // The file must begin with an MPEG audio frame sync: the first byte's 8 bits and the top 3
        // bits of the second, placed in a 12-bit value, give 0xFFE, eleven set bits followed by a
        // zero.
        assertEquals(0xFFE, ((head[0] & 0xFF) << 4) | ((head[1] & 0xE0) >> 4));
        // At 64 kbit/s, 2 seconds is 128000 bits or 16000 bytes, so a larger file holds over 2
        // seconds of audio.
        assertTrue("a 64 kbit/s MP3 of over 2 s", mp3.length() > 16000);
        click(screen, R.id.stu_unfinish_play_btn);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // The file goes up, but the server does not take its record: the recording stays for another try.
        server().load(SchoolServer.defaultData().replace("assign|501|", "assign|599|"));
        click(screen, R.id.stu_unfinish_upload);
        idleUntilToast("录音文件上传失败");
        assertFalse(screen.isFinishing());
        assertTrue(mp3.exists());
        // A failed upload leaves the stored textbook count at 1.
        assertEquals(1, knCount(screen));

        server().load(SchoolServer.defaultData());
        click(screen, R.id.stu_unfinish_upload);
        idleUntil(screen::isFinishing);
        assertEquals("上传成功", toast());
        // Success clears the count to 0 and removes the local file.
        assertEquals(0, knCount(screen));
        assertFalse(mp3.exists());
        // A later request sees the upload: the work is now finished, with its recording.
        StuMainActivity home = logIn("xiaoming", "123456");
        assertEquals(View.GONE, home.findViewById(R.id.reading_kn_num).getVisibility());
    }

    @Test
    public void pauseAndResumeSwitchTheRecorder() {
        StuUnfinishActivity screen = openTextbook();
        // Pause is tapped while recording: its icon switches to the going image, and the next tap
        // brings back the pause image.
        click(screen, R.id.stu_unfinish_start);
        click(screen, R.id.stu_unfinish_pause);
        View pause = screen.findViewById(R.id.stu_unfinish_pause);
        assertEquals(R.mipmap.record_going, shadowOf(pause.getBackground()).getCreatedFromResId());
        click(screen, R.id.stu_unfinish_pause);
        assertEquals(R.mipmap.record_pause, shadowOf(pause.getBackground()).getCreatedFromResId());
        click(screen, R.id.stu_unfinish_upload);
        // Upload is refused while the recorder runs.
        assertEquals("正在录音,无法上传!", toast());
        // The last tap on start stops the recorder before the test ends.
        click(screen, R.id.stu_unfinish_start);
    }

    @Test
    public void recordingOfTwoSecondsOrLessIsDropped() throws Exception {
        StuUnfinishActivity screen = openTextbook();
        record(screen, 2);
        // Two seconds is not more than 2, so the recording is dropped: no recording row is shown,
        // and upload asks for a recording first.
        assertEquals("录音时间太短，请大于2秒", toast());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.stu_unfinish_mp3_layout).getVisibility());
        click(screen, R.id.stu_unfinish_upload);
        assertEquals("请录完音再上传!", toast());
    }

    @Test
    public void shortRecordingRunningWhenTheScreenClosesIsStoppedAndDropped() {
        StuUnfinishActivity textbook = openTextbook();
        click(textbook, R.id.stu_unfinish_start);
        // Destroying the screen during a recording shorter than two seconds stops it, and nothing
        // is stored under its disposeid; the same holds for 505 on the extension screen.
        destroy(textbook);
        assertNull(CommonUtil.getSharedPreferences(textbook).getString("501", null));

        StuUnfinish_KWActivity extension = open(R.id.reading_kw, Stu_KW.class, R.id.kw_unfinish, R.id.kw_unfinish_list,
                StuUnfinish_KWActivity.class);
        click(extension, R.id.stu_unfinish_start);
        destroy(extension);
        assertNull(CommonUtil.getSharedPreferences(extension).getString("505", null));
    }

    @Test
    public void unsentRecordingSurvivesLeavingAndIsReplacedAfterConfirm() throws Exception {
        StuUnfinishActivity screen = openTextbook();
        record(screen, 3);
        String name = text(screen, R.id.stu_unfinish_mp3_name);
        // A 3-second recording outlives the screen; reopening from the same intent shows the same
        // file name and length.
        destroy(screen);

        StuUnfinishActivity again = (StuUnfinishActivity) start(screen.getIntent());
        assertEquals(View.VISIBLE, again.findViewById(R.id.stu_unfinish_mp3_layout).getVisibility());
        assertEquals(name, text(again, R.id.stu_unfinish_mp3_name));
        assertEquals("0'3\"", text(again, R.id.stu_unfinish_mp3time));

        click(again, R.id.stu_unfinish_start);
        // Starting again over a kept recording first asks for confirmation.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你确认要重新录音？", shadowOf(confirm).getMessage().toString());
        Thread.sleep(1000); // the new recording's name is the time in seconds
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming deletes the old file and starts a new recording, whose pause button shows,
        // and the stored name is cleared.
        assertFalse(new File(Environment.getExternalStorageDirectory() + "/audio/" + name).exists());
        assertEquals(View.VISIBLE, again.findViewById(R.id.stu_unfinish_pause).getVisibility());
        assertNull(CommonUtil.getSharedPreferences(again).getString("501", null));
        // Stops the new recording.
        click(again, R.id.stu_unfinish_start);
    }

    @Test
    public void refusedMicrophoneShowsItsDialogAndResetsTheRecorder() {
        StuUnfinishActivity screen = openTextbook();
        // Every read from the shadowed recorder's source now returns ERROR_INVALID_OPERATION,
        // which the screen reports as a refused permission.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        click(screen, R.id.stu_unfinish_start);
        // The dialog appears only after the recorder thread's read, so the test waits for it by
        // its title.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "录音权限被禁止,请打开后再录音!!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The recorder is reset: the pause button is hidden and there is nothing to upload.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.stu_unfinish_pause).getVisibility());
        click(screen, R.id.stu_unfinish_upload);
        assertEquals("请录完音再上传!", toast());
    }

    @Test
    public void deletingTheRecordingForgetsIt() throws Exception {
        StuUnfinishActivity screen = openTextbook();
        record(screen, 3);
        File mp3 = recording(screen);
        // Deleting removes the file and the recording row; after the screen is destroyed nothing
        // is stored under 501.
        click(screen, R.id.stu_finish_delete);
        assertFalse(mp3.exists());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.stu_unfinish_mp3_layout).getVisibility());
        destroy(screen);
        assertNull(CommonUtil.getSharedPreferences(screen).getString("501", null));
    }

    @Test
    public void classmatesOpenFromTheScreen() {
        StuUnfinishActivity screen = openTextbook();
        // The classmates' button works without a recording.
        click(screen, R.id.stu_unfinish_school_reading);
        StuSchoolmateReading mates = next(screen, StuSchoolmateReading.class);
        ListView list = mates.findViewById(R.id.stu_schoolmate_list);
        assertEquals("李小红", text(row(list, 1), R.id.kn_unfinish_item_name));
    }

    @Test
    public void extensionPracticeRecordsAndUploads() throws Exception {
        StuUnfinish_KWActivity screen = open(R.id.reading_kw, Stu_KW.class, R.id.kw_unfinish, R.id.kw_unfinish_list, StuUnfinish_KWActivity.class);
        assertEquals("2026-12-03 08:00", text(screen, R.id.stu_buzhi_time));
        assertTrue(text(screen, R.id.stu_shuoming_con).startsWith("小马问妈妈"));
        record(screen, 3);
        assertEquals("0'3\"", text(screen, R.id.stu_unfinish_mp3time));
        File mp3 = recording(screen);
        // With record 505 gone from the server the upload fails and the file stays; with the
        // default data back it succeeds, removing the file and setting the extension count to 0.
        server().load(SchoolServer.defaultData().replace("assign|505|", "assign|599|"));
        click(screen, R.id.stu_unfinish_upload);
        idleUntilToast("录音文件上传失败");
        assertFalse(screen.isFinishing());
        assertTrue(mp3.exists());

        server().load(SchoolServer.defaultData());
        click(screen, R.id.stu_unfinish_upload);
        idleUntil(screen::isFinishing);
        assertFalse(mp3.exists());
        assertEquals(0, CommonUtil.getSharedPreferences(screen).getInt(screen.getString(R.string.shared_key_KWwork), -1));
        StuMainActivity home = logIn("xiaoming", "123456");
        assertEquals(View.GONE, home.findViewById(R.id.reading_kw_num).getVisibility());
    }
}
