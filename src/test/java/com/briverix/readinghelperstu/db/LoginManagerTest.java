package com.briverix.readinghelperstu.db;

import static org.junit.Assert.assertEquals;

import com.briverix.readinghelperstu.bean.Auth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    private static Auth auth(String subject, String grade, String publisher) {
        Auth auth = new Auth();
        auth.setSubject(subject);
        auth.setGrade(grade);
        auth.setPublisher(publisher);
        return auth;
    }

    private static LoginManager saved() {
        LoginManager manager = LoginManager.getInstance(RuntimeEnvironment.getApplication());
        manager.deleteTreeLoad();
        manager.saveAuthData(Arrays.asList(auth("语文", "三年级上册", "人教版"), auth("语文", "三年级下册", "人教版"),
                auth("语文", "三年级上册", "苏教版"), auth("英语", "三年级上册", "外研版"), auth("数学", "三年级上册", "人教版")));
        return manager;
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void storedAuthorisationsAnswerEachQuery() {
        LoginManager manager = saved();
        assertEquals(sorted(Arrays.asList("数学", "英语", "语文")), sorted(manager.getSubjectData(null)));
        assertEquals(sorted(Arrays.asList("人教版", "苏教版")), sorted(manager.getPublishData("语文")));
        assertEquals(sorted(Arrays.asList("三年级上册", "三年级下册")), sorted(manager.getGradeData("语文", "人教版")));
        assertEquals(Arrays.asList("三年级上册"), manager.getGradeData("语文", "苏教版"));
    }

    @Test
    public void subjectFilterKeepsOnlyListedSubjects() {
        LoginManager manager = saved();
        assertEquals(sorted(Arrays.asList("英语", "语文")), sorted(manager.getSubjectData("'语文','英语'")));
        assertEquals(sorted(manager.getSubjectData(null)), sorted(manager.getSubjectData("")));
    }

    @Test
    public void deleteEmptiesTheTable() {
        LoginManager manager = saved();
        manager.deleteTreeLoad();
        assertEquals(Collections.emptyList(), manager.getSubjectData(null));
        manager.saveAuthData(Arrays.asList(auth("英语", "四年级上册", "外研版")));
        assertEquals(Arrays.asList("英语"), manager.getSubjectData(null));
    }
}
