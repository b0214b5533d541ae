/*
 * Drives the login screen end to end against the school server replacement. At launch the screen
 * should show the version, hints and schools, and saved credentials should fill the fields. A
 * newer server version should offer a download, a malformed school list should leave nothing to
 * pick, and choosing a school should store its address. A good login should store the account and
 * open home. Other tests cover each refusal, where the password travels, server error codes, an
 * unreachable server and leaving with back twice. Results are read from shared preferences,
 * toasts, dialogs and started intents.
 */
package com.briverix.readinghelperstu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.briverix.readinghelperstu.activity.StuMainActivity;
import com.briverix.readinghelperstu.bean.Auth;
import com.briverix.readinghelperstu.config.CommonUtil;
import com.briverix.readinghelperstu.crach.CrachApplication;
import com.briverix.readinghelperstu.db.LoginManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

public class LoginActivityTest extends AppTestBase {

    /**
     * These are the preferences the app itself reads and writes, so tests can seed them before
     * launch and check them afterwards.
     */
    private static SharedPreferences prefs() {
        return CommonUtil.getSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Preference keys are string resources, so they are looked up here instead of repeating the
     * literal keys.
     */
    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startShowsVersionHintsAndSchools() {
        LoginActivity login = launch();
        assertTrue(login.getApplication() instanceof CrachApplication);
        // Only checks that something was logged under the FIR tag while the application started.
        assertFalse("crash reporting started", ShadowLog.getLogsForTag("FIR").isEmpty());
        assertEquals("学生版V1.0", ((TextView) login.findViewById(R.id.app_version)).getText().toString());
        assertEquals("请输入用户名", ((EditText) login.findViewById(R.id.et_username)).getHint().toString());
        Spinner spinner = login.findViewById(R.id.et_school);
        assertEquals(Arrays.asList("阳光小学", "育才小学"),
                Arrays.asList(spinner.getAdapter().getItem(0), spinner.getAdapter().getItem(1)));
        // Right after launch the first school's address is already stored, without the pupil
        // choosing one.
        assertEquals("http://127.0.0.1:18080/study", prefs().getString(key(R.string.shared_key_school_url), ""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void savedNameAndPasswordAreFilledIn() {
        prefs().edit().putString(key(R.string.shared_key_username), "xiaoming")
                .putString(key(R.string.shared_key_password), "123456").commit();
        LoginActivity login = launch();
        assertEquals("xiaoming", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        assertEquals("123456", ((EditText) login.findViewById(R.id.et_userpwd)).getText().toString());
    }

    @Test
    public void newerVersionOnServerOffersDownload() throws Exception {
        // The default data's update entry is changed from 1 to 2, which the app must treat as
        // newer than itself for the dialog to appear.
        server().load(schoolserver.SchoolServer.defaultData().replace("update|1|", "update|2|"));
        LoginActivity login = launch();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有更新,是否下载", shadowOf(dialog).getTitle().toString());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18080/download/student.apk", view.getDataString());
    }

    @Test
    public void malformedSchoolListLeavesTheSpinnerEmpty() throws Exception {
        List<String> requests = answerAll("<html>busy</html>");
        // Started directly instead of through launch(), because launch waits for a non-empty
        // spinner, and that never comes here.
        LoginActivity login = (LoginActivity) start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Waits for the two requests the launch sends; settle then gives any further answer time
        // to arrive before the spinner is checked.
        idleUntil(() -> requests.size() == 2);
        settle();
        assertEquals(0, ((Spinner) login.findViewById(R.id.et_school)).getCount());
        click(login, R.id.btn_login);
        assertEquals("请选择学校", toast());
    }

    @Test
    public void pickingASchoolStoresItsUrl() {
        LoginActivity login = launch();
        Spinner spinner = login.findViewById(R.id.et_school);
        spinner.setSelection(1);
        // The URL is stored only after the selection callback runs, so the test waits for it
        // before asserting.
        idleUntil(() -> prefs().getString(key(R.string.shared_key_school_url), "").contains("yucai"));
        assertEquals("http://127.0.0.1:18080/yucai/study", prefs().getString(key(R.string.shared_key_school_url), ""));
    }

    @Test
    public void loginStoresTheAccountAndOpensHome() {
        Auth stale = new Auth();
        stale.setSubject("数学");
        stale.setGrade("一年级上册");
        stale.setPublisher("北师大版");
        // A stale authorisation is saved before login; the subject check at the end shows that the
        // server's subjects replaced it.
        LoginManager.getInstance(RuntimeEnvironment.getApplication()).saveAuthData(Arrays.asList(stale));
        StuMainActivity home = logIn("xiaoming", "123456");
        assertEquals("1001", prefs().getString(key(R.string.shared_key_id), ""));
        assertEquals("2", prefs().getString(key(R.string.shared_key_type), ""));
        assertEquals("王小明", prefs().getString(key(R.string.shared_key_loginName), ""));
        assertEquals("xiaoming", prefs().getString(key(R.string.shared_key_username), ""));
        assertEquals("123456", prefs().getString(key(R.string.shared_key_password), ""));
        // Both practice counters come as 1 from the default data; the -1 default tells a missing
        // key apart.
        assertEquals(1, prefs().getInt(key(R.string.shared_key_KNwork), -1));
        assertEquals(1, prefs().getInt(key(R.string.shared_key_KWwork), -1));
        // The whole login answer is kept as JSON; only its success code is checked here.
        assertTrue(prefs().getString(key(R.string.shared_key_json), "").contains("\"code\":\"01\""));
        assertEquals(Arrays.asList("英语", "语文"), LoginManager.getInstance(home).getSubjectData(null));
    }

    @Test
    public void loginRefusals() {
        LoginActivity login = launch();
        // Refusals are checked in order: missing school, then no network, then empty name, then a
        // wrong password. Each step removes the previous cause before tapping again.
        prefs().edit().remove(key(R.string.shared_key_school_url)).commit();
        click(login, R.id.btn_login);
        assertEquals("请选择学校", toast());

        prefs().edit().putString(key(R.string.shared_key_school_url), "http://127.0.0.1:18080/study").commit();
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networks = connectivity.getAllNetworkInfo();
        for (NetworkInfo network : networks) {
            // Every network the connectivity service reports is set disconnected, then set back so
            // that later taps reach the server.
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        click(login, R.id.btn_login);
        assertEquals("当前网络不可用", toast());
        for (NetworkInfo network : networks) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        }

        click(login, R.id.btn_login);
        assertEquals("用户名不能为空", toast());

        type(login, R.id.et_username, "xiaoming");
        type(login, R.id.et_userpwd, "wrong");
        click(login, R.id.btn_login);
        idleUntilToast("密码错误");
        // A second tap within two seconds sends nothing, so no new toast comes.
        type(login, R.id.et_username, "nobody");
        // This tap comes within 2 s of the last one, so the screen ignores it: the toast stays the
        // wrong-password one even though the unknown name would give a different message.
        click(login, R.id.btn_login);
        settle();
        assertEquals("密码错误", toast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordGoesInTheBodyNotTheAddress() throws Exception {
        LoginActivity login = launch();
        type(login, R.id.et_username, "xiaoming");
        type(login, R.id.et_userpwd, "123456");
        // The plain server takes over only after launch, so the first recorded request is the
        // login, stored as its address and its body.
        List<String> requests = answerAll("{\"code\":\"03\"}");
        click(login, R.id.btn_login);
        idleUntilToast("密码错误");
        String[] request = requests.get(0).split("\n", 2);
        // The name travels in the query string, while the password must appear only in the request
        // body.
        assertTrue(request[0], request[0].startsWith("/study/phone/LoginAction.a?doLogin&loginName=xiaoming&"));
        assertFalse(request[0], request[0].contains("123456"));
        assertEquals("loginPwd=123456", request[1]);
    }

    @Test
    public void unknownNameShowsItsCode() {
        LoginActivity login = launch();
        type(login, R.id.et_username, "nobody");
        type(login, R.id.et_userpwd, "123456");
        click(login, R.id.btn_login);
        idleUntilToast("用户名不存在");
    }

    @Test
    public void unreachableServerShowsLoginError() {
        LoginActivity login = launch();
        // The school address points at port 1 so the connection fails and the app shows its
        // general login error.
        prefs().edit().putString(key(R.string.shared_key_school_url), "http://127.0.0.1:1/study").commit();
        type(login, R.id.et_username, "xiaoming");
        click(login, R.id.btn_login);
        idleUntilToast("登录错误");
    }

    @Test
    public void backTwiceExits() {
        LoginActivity login = launch();
        // The first back press returns true, keeps the screen and shows a hint toast.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", toast());
        // A second press straight after calls System.exit(0); ExitTrap catches that so the test
        // run goes on.
        assertEquals(0, ExitTrap.exitStatus(() -> login.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
    }
}
