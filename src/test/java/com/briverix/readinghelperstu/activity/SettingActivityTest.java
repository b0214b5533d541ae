/*
 * Covers the settings screen opened from home: changing the password, the form's refusals, how the
 * change request is built, and the about page. Refusals found by the form are toasted at once,
 * while the wrong old password and the success need a server reply, so those steps wait for it.
 */
package com.briverix.readinghelperstu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.briverix.readinghelperstu.AppTestBase;
import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.config.CommonUtil;

import org.junit.Test;

import java.util.List;

public class SettingActivityTest extends AppTestBase {

    private static SettingActivity settings() {
        StuMainActivity home = logIn("xiaoming", "123456");
        click(home, R.id.stu_title_setting);
        return next(home, SettingActivity.class);
    }

    private NotifyPassWordActivity passwordForm() {
        SettingActivity settings = settings();
        click(settings, R.id.reading_password);
        return next(settings, NotifyPassWordActivity.class);
    }

    /**
     * Fills all three fields of the same form and presses save, so one form serves several
     * attempts in a row.
     */
    private static void fill(NotifyPassWordActivity form, String old, String new1, String new2) {
        type(form, R.id.et_old_password, old);
        type(form, R.id.et_new_password, new1);
        type(form, R.id.et_new_password2, new2);
        click(form, R.id.btn_save);
    }

    @Test
    public void changingThePasswordStoresItAndCloses() {
        NotifyPassWordActivity form = passwordForm();
        fill(form, "123456", "abcdef", "abcdef");
        idleUntil(form::isFinishing);
        assertEquals("修改密码成功", toast());
        // The new password is also stored locally under the password key.
        assertEquals("abcdef", CommonUtil.getSharedPreferences(form)
                .getString(form.getString(R.string.shared_key_password), ""));
        // The server now takes the new password only.
        logIn("xiaoming", "abcdef");
    }

    @Test
    public void passwordFormRefusals() {
        NotifyPassWordActivity form = passwordForm();
        // The refusals follow the form's order of checks: empty old, empty new, new ones not
        // matching, new equal to old; each toast is read without waiting, since none of these
        // reaches the server.
        fill(form, "", "abcdef", "abcdef");
        assertEquals("请输入原来密码", toast());
        fill(form, "123456", "", "abcdef");
        assertEquals("请输入新密码", toast());
        fill(form, "123456", "abcdef", "abcdeg");
        assertEquals("两次输入的新密码不一样", toast());
        fill(form, "123456", "123456", "123456");
        assertEquals("新密码不能和旧密码一样", toast());
        // Only a well-formed change is sent; the server rejects the wrong old password and the
        // form stays open.
        fill(form, "000000", "abcdef", "abcdef");
        idleUntilToast("原密码错误");
        assertFalse(form.isFinishing());
    }

    @Test
    public void passwordsGoInTheBodyNotTheAddress() throws Exception {
        NotifyPassWordActivity form = passwordForm();
        // Every request is now answered with code 04, which the form shows as a wrong old
        // password; the collected requests are kept for inspection.
        List<String> requests = answerAll("{\"code\":\"04\"}");
        fill(form, "123456", "abcdef", "abcdef");
        idleUntilToast("原密码错误");
        // Each collected request is split at its first newline into the address line and the body.
        String[] request = requests.get(0).split("\n", 2);
        assertTrue(request[0], request[0].startsWith("/study/phone/PasswordUpdAction.a?doChangePwd&personId=1001"));
        assertFalse(request[0], request[0].contains("123456") || request[0].contains("abcdef"));
        assertEquals("oldPwd=123456&newPwd=abcdef", request[1]);
    }

    @Test
    public void aboutShowsTheVersion() {
        SettingActivity settings = settings();
        click(settings, R.id.reading_about);
        InformationActivity about = next(settings, InformationActivity.class);
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.app_version_name)).getText().toString());
        click(about, R.id.fh_arrow_img);
        assertTrue(about.isFinishing());
    }
}
