/*
 * Walks from the logged-in home screen into the textbook and extension practice lists, checks
 * their rows and tabs, and checks which screen a tapped row starts and which workid and disposeid
 * it passes on. The expected ids come from the server's default data: textbook work 11 with record
 * 501 is unfinished, work 12 with record 503 finished, and the extension pairs are 21 with 505 and
 * 22 with 507. A last test makes every server answer a refusal and checks that the reload on
 * resume empties the shown list.
 */
package com.briverix.readinghelperstu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.briverix.readinghelperstu.AppTestBase;
import com.briverix.readinghelperstu.R;

import org.junit.Test;

import java.util.List;

public class PracticeListTest extends AppTestBase {

    /** Taps the row and checks the screen it asks for and the ids it hands on. */
    private static void openRow(Activity list, int listId, Class<?> screen, String workid, String disposeid) {
        ListView listView = list.findViewById(listId);
        listView.performItemClick(row(listView, 0), 0, 0);
        // The started intent is taken from the list screen's shadow, so only the target class name
        // and the two string extras are compared.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(workid, intent.getStringExtra("workid"));
        assertEquals(disposeid, intent.getStringExtra("disposeid"));
    }

    @Test
    public void textbookPracticeListsFinishedAndUnfinished() {
        StuMainActivity home = logIn("xiaoming", "123456");
        click(home, R.id.reading_kn);
        Stu_KN kn = next(home, Stu_KN.class);
        assertEquals("课本练习", text(kn, R.id.stu_title_tv));
        View unfinished = row(kn.findViewById(R.id.kn_unfinish_list), 0);
        assertEquals("第一课 秋天的雨", text(unfinished, R.id.work_item_title));
        assertEquals("2026-12-01 08:00", text(unfinished, R.id.work_item_time));
        openRow(kn, R.id.kn_unfinish_list, StuUnfinishActivity.class, "11", "501");

        // The finished tab swaps the lists by visibility: the finished list shows and the
        // unfinished one goes to GONE.
        click(kn, R.id.kn_finish);
        assertEquals(View.VISIBLE, kn.findViewById(R.id.kn_finish_list).getVisibility());
        assertEquals(View.GONE, kn.findViewById(R.id.kn_unfinish_list).getVisibility());
        View finished = row(kn.findViewById(R.id.kn_finish_list), 0);
        assertEquals("第二课 听听,秋的声音", text(finished, R.id.work_item_title));
        // The praise count of the finished work: 1 for the textbook work, 0 for the extension one.
        assertEquals("1", text(finished, R.id.work_item_up));
        openRow(kn, R.id.kn_finish_list, StuFinishActivity.class, "12", "503");
    }

    @Test
    public void extensionPracticeListsFinishedAndUnfinished() {
        StuMainActivity home = logIn("xiaoming", "123456");
        click(home, R.id.reading_kw);
        Stu_KW kw = next(home, Stu_KW.class);
        assertEquals("拓展练习", text(kw, R.id.stu_title_tv));
        assertEquals("课外阅读 小马过河", text(row(kw.findViewById(R.id.kw_unfinish_list), 0), R.id.work_item_title));
        openRow(kw, R.id.kw_unfinish_list, StuUnfinish_KWActivity.class, "21", "505");

        click(kw, R.id.kw_finish);
        assertEquals(View.GONE, kw.findViewById(R.id.kw_unfinish_list).getVisibility());
        View finished = row(kw.findViewById(R.id.kw_finish_list), 0);
        assertEquals("课外阅读 龟兔赛跑", text(finished, R.id.work_item_title));
        assertEquals("0", text(finished, R.id.work_item_up));
        openRow(kw, R.id.kw_finish_list, StuFinish_KWActivity.class, "22", "507");
        // The back arrow finishes the list screen.
        click(kw, R.id.fh_arrow_img);
        assertTrue(kw.isFinishing());
    }

    @Test
    public void reloadThatTheServerRefusesEmptiesTheShownList() throws Exception {
        StuMainActivity home = logIn("xiaoming", "123456");
        click(home, R.id.reading_kw);
        Stu_KW kw = next(home, Stu_KW.class);
        ListView unfinished = kw.findViewById(R.id.kw_unfinish_list);
        // The first row is built before the refusal is set up, so the list has content to lose.
        row(unfinished, 0);
        // From here every request is answered with code 06; the returned list collects the
        // requests so the test can wait for the reload's single one.
        List<String> requests = answerAll("{\"code\":\"06\"}");
        pauseAndResume(kw);
        idleUntil(() -> requests.size() == 1);
        settle();
        // Laying out the root again makes the child count follow the emptied adapter.
        layOut(unfinished.getRootView());
        assertEquals(0, unfinished.getChildCount());
    }
}
