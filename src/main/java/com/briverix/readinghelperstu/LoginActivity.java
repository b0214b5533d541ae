/*
 * Login screen for the student app. onCreate starts two asynchronous GETs: an update check against
 * the server's version number, and a school list that fills the spinner and stores the chosen
 * school's URL in shared preferences. It then wires the fields, the login button and the version
 * label. onClick requires that stored URL before login() posts the credentials; a success reply is
 * kept in json and handed to handler. handler parses classes and auth entries, saves them through
 * LoginManager, writes the profile numbers to preferences, dismisses the progress dialog passed in
 * the message and opens StuMainActivity when type is "2".
 */
package com.briverix.readinghelperstu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.briverix.readinghelperstu.activity.StuMainActivity;
import com.briverix.readinghelperstu.bean.Auth;
import com.briverix.readinghelperstu.bean.ClassLevel;
import com.briverix.readinghelperstu.config.CommonUtil;
import com.briverix.readinghelperstu.db.LoginManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public fields below are filled by handler from the login reply and mirror the values it
 * writes to shared preferences.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    private LinearLayout background;
    private EditText et_username;
    private EditText et_userpwd;
    private TextView btn_login;
    private Context context;
    private Spinner spinner;
    /**
     * Parallel arrays indexed by spinner position, so schoolName[i] is shown and schoolUrl[i] is
     * stored; they stay null until the school list arrives.
     */
    private String[] schoolName;
    private String[] schoolUrl;
    private TextView app_version;
    public String type;
    public String loginName;
    public String id;
    public int calculationNum;
    public int classwork;
    /**
     * Time of the last back press; it starts at zero, so the first press always counts as the
     * first of a pair.
     */
    private long mExitTime;
    public int homework;
    public String userName;
    /**
     * Raw login reply body, written in login()'s success callback before handler reads it.
     */
    public String json;
    public int dictationNum;
    private List<ClassLevel> classList;
    private List<Auth> authList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_login);
        // Both requests only start here; their callbacks run later, after initView has assigned
        // spinner, which the school-list callback needs.
        checkUpdate();
        getSchoolJson();
        initView();
    }

    private void initView() {
        // The push SDK is initialized before any login, because login() sends its client id with
        // the request.
        PushManager.getInstance().initialize(getApplicationContext());

        SharedPreferences sharedPre = CommonUtil.getSharedPreferences(context.getApplicationContext());
        String userName = sharedPre.getString(getResources().getString(R.string.shared_key_username), "");
        String passWord = sharedPre.getString(getResources().getString(R.string.shared_key_password), "");
        background = (LinearLayout) findViewById(R.id.background);
        background.setOnClickListener(this);

        et_username = (EditText) findViewById(R.id.et_username);
        et_userpwd = (EditText) findViewById(R.id.et_userpwd);
        // Saved values are prefilled only when both username and password are stored; if either is
        // empty, both fields show hints instead.
        if("".equals(userName) || "".equals(passWord)){
            et_username.setHint("请输入用户名");
            et_userpwd.setHint("请输入密码");
        }else{
            et_username.setText(userName);
            et_userpwd.setText(passWord);
        }
        btn_login = (TextView) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        //获取学校下拉列表
        spinner = (Spinner) findViewById(R.id.et_school);
        app_version = (TextView) findViewById(R.id.app_version);
        // If the package lookup fails, the label falls back to the bare edition text without a
        // version.
        try {
            PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            app_version.setText("学生版V"+info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            app_version.setText("学生版");
        }

    }

    /**
     * Fills the spinner from the school list at school_json_url, whose reply holds an "info" array
     * of objects with "schoolName" and "url". It also keeps the stored school URL in step with the
     * selection.
     */
    private void getSchoolJson() {
        String url = getResources().getString(R.string.school_json_url);
        HttpUtils http = new HttpUtils();
        // The socket timeout is 150000 ms, which is 150 s.
        http.configSoTimeout(150000);
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            // On failure the spinner stays empty, so login works only if a school URL was saved
            // earlier.
            @Override
            public void onFailure(HttpException e, String s) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // A status of 0 is accepted as well as 200.
                if (responseInfo.statusCode == 200||responseInfo.statusCode==0) {
                    JSONArray jsonArray;
                    // selected stays 0 when the saved URL matches no entry, so the first school is
                    // then shown.
                    int count = 0, selected = 0;
                    try {
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        jsonArray = jsonObject.getJSONArray("info");
                        count = jsonArray.length();
                        SharedPreferences sp = CommonUtil.getSharedPreferences(getApplicationContext());
                        String conUrl = sp.getString(getResources().getString(R.string.shared_key_school_url), "");
                        schoolName = new String[count];
                        schoolUrl = new String[count];
                        // 按照学校顺序添加名称与url
                        for (int a = 0; a < count; a++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(a);
                            schoolName[a] = jsonObject1.getString("schoolName");
                            schoolUrl[a] = jsonObject1.getString("url");
                            // Each match overwrites selected, so with duplicate URLs the last
                            // matching index wins.
                            if (conUrl.equals(schoolUrl[a])) {
                                selected = a;
                            }
                        }
                        // On first run nothing is stored, so the first school's URL is saved; the
                        // login button's check then passes even if the user never touches the
                        // spinner.
                        if ("".equals(conUrl)) {
                            SharedPreferences.Editor editor = CommonUtil.getSharedPreferences(getApplicationContext()).edit();
                            editor.putString(getResources().getString(R.string.shared_key_school_url), schoolUrl[0]);
                            editor.commit();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        CommonUtil.sendExceptionToFir(e1);
                        return;
                    }

                    ArrayAdapter<String> schoolConAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, schoolName);
                    schoolConAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(schoolConAdapter);
                    spinner.setSelection(selected, true);
                    // 给选中的学校赋url
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String schUrl = schoolUrl[position];
                            SharedPreferences.Editor editor = CommonUtil.getSharedPreferences(getApplicationContext()).edit();
                            editor.putString(getResources().getString(R.string.shared_key_school_url), schUrl);
                            editor.commit();
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            }
        });
    }
    /**
     * Created on the main thread, so handleMessage runs there and may touch views and start
     * activities. The message from login() carries the progress dialog in msg.obj and expects json
     * to hold the reply, with "content" containing "auth", "classes", "id", "type", the counts and
     * "name".
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject jsonO = new JSONObject(json);
                JSONObject contJson = jsonO.getJSONObject("content");
                JSONArray jsonArray = contJson.getJSONArray("auth");
                JSONArray jsonArr=contJson.getJSONArray("classes");
                ClassLevel cl;
                // Both lists are rebuilt from scratch on every login, so entries from an earlier
                // login never remain.
                classList=new ArrayList<ClassLevel>();
                for (int b = 0,classes=jsonArr.length(); b < classes; b++) {
                	JSONObject jsonClass = jsonArr.getJSONObject(b);
                	cl=new ClassLevel();
                	cl.setCname(jsonClass.getString("cname"));
                	cl.setCid(jsonClass.getString("cid"));
                	classList.add(cl);
                }
                Auth au;
                authList=new ArrayList<Auth>();
                for (int a = 0,auth=jsonArray.length(); a < auth; a++) {
                    JSONObject jsonAuth = jsonArray.getJSONObject(a);
                    au=new Auth();
                    au.setGrade(jsonAuth.getString("grade"));
                    au.setPublisher(jsonAuth.getString("publisher"));
                    au.setSubject(jsonAuth.getString("subject"));
                    authList.add(au);
                }
                // The database work is posted to the same handler, so it runs after this message,
                // once preferences are committed. deleteTreeLoad is called before saveAuthData, so
                // the stored auth data is replaced by the new list.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    	LoginManager.getInstance(context.getApplicationContext()).deleteTreeLoad();
                        LoginManager.getInstance(context.getApplicationContext()).saveAuthData(authList);
                    }
                });
                //存值
                SharedPreferences.Editor editor = CommonUtil.getSharedPreferences(context.getApplicationContext()).edit();

                // getString and getInt throw JSONException on a missing key; the catch below then
                // skips all later steps, including the commit.
                id = contJson.getString("id");
                editor.putString(getResources().getString(R.string.shared_key_id), id);

                type = contJson.getString("type");
                editor.putString(getResources().getString(R.string.shared_key_type), type);

                calculationNum = contJson.getInt("calculationNum");
                editor.putInt(getResources().getString(R.string.shared_key_calculationNum), calculationNum);

                classwork = contJson.getInt("classwork");
                editor.putInt(getResources().getString(R.string.shared_key_KNwork), classwork);

                dictationNum = contJson.getInt("dictationNum");
                editor.putInt(getResources().getString(R.string.shared_key_dictationNum), dictationNum);

                homework = contJson.getInt("homework");
                editor.putInt(getResources().getString(R.string.shared_key_KWwork), homework);

                loginName = contJson.getString("name");
                editor.putString(getResources().getString(R.string.shared_key_loginName), loginName);

                editor.commit();
                // The dialog created in login() arrives through msg.obj.
                ProgressDialog pd = (ProgressDialog) msg.obj;
                pd.dismiss();

                // Only type "2" leads on; for "1" or any other value the user stays on this
                // screen.
                if ("1".equals(type)) {
                }
                if ("2".equals(type)) {
                    Intent intent = new Intent(LoginActivity.this, StuMainActivity.class);
                    startActivity(intent);
                    finish();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Debounces the login button with one static timestamp shared by every caller.
     */
    public static class Utils {
        private static long lastClickTime;

        /**
         * Returns true when less than 2000 ms have passed since the last accepted click. A
         * rejected click does not move the timestamp, so the window runs from the last accepted
         * click. Example: accepted at t, then t+1500 returns true, and t+2500 returns false and
         * records t+2500. The very first call sees a gap from zero and is accepted.
         */
        public static boolean isFastDoubleClick() {
            boolean flag;
            long time = System.currentTimeMillis();
            long timeD = time - lastClickTime;
            if (0 < timeD && timeD < 2000) {
                flag = true;
            } else {
                lastClickTime = time;
                flag = false;
            }
            return flag;
        }
    }
    /**
     * Compares the server's "version" with the local versionCode; only when the server's is higher
     * does it show a dialog that can be closed only with a button. "下载" opens update_url with an
     * ACTION_VIEW intent and finishes this activity.
     */
    private void checkUpdate() {
        String url = getResources().getString(R.string.update_url);
        HttpUtils http = new HttpUtils();
        http.configSoTimeout(150000);// 设置超时时间
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (200 == responseInfo.statusCode) {
                    try {
                        JSONObject jsono = new JSONObject(responseInfo.result);
                        final String downLoadUrl = jsono.getString("update_url");// 服务器获取的apk下载地址
                        int version = jsono.getInt("version");// 服务器获取到的版本信息
                        PackageManager manager = context.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                        int versionLocal = info.versionCode;// 本地的版本信息
                        if (versionLocal < version) {// 比较本地版本信息的大小
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("有更新,是否下载").setIcon(R.mipmap.indicator_input_error);
                            alert.setCancelable(false);
                            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.setPositiveButton("下载", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri uri = Uri.parse(downLoadUrl);
                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(it);
                                    finish();
                                }
                            });
                            AlertDialog alertDialog = alert.create();
                            // 无悬浮窗权限时作为本界面的对话框显示
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
                                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            }
                            alertDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        // Dropping pending messages stops handler from parsing, saving or starting StuMainActivity
        // after this activity is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            //触摸空白处隐藏软键盘
            case R.id.background:
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(et_userpwd.getWindowToken(), 0);
                break;
            case R.id.btn_login:
                SharedPreferences sharedPre = CommonUtil.getSharedPreferences(getApplicationContext());
                String ru = sharedPre.getString(getResources().getString(R.string.shared_key_school_url), "");
                // The stored school URL is written by getSchoolJson on first fetch or by a spinner
                // selection; until one exists, login is refused.
                if (ru.length() > 0) {
                    //判断网络是否可用
                    if (isNetworkAvailable()) {
                        login();
                    } else {
                        Toast.makeText(context.getApplicationContext(), "当前网络不可用", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context.getApplicationContext(), "请选择学校", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }

    }

    /**
     * The progress dialog is shown before validation and dismissed on every early return.
     */
    private void login() {
        final ProgressDialog programDialog = new ProgressDialog(this);
        // 设置ProgressDialog 提示信息
        programDialog.setMessage("正在登录中......");
        programDialog.setCanceledOnTouchOutside(false);
        // Back can cancel the dialog, but the request still runs and its callback still fires.
        programDialog.setCancelable(true);
        // 显示
        programDialog.show();
        userName = et_username.getText().toString().trim();
        final String passWord = et_userpwd.getText().toString().trim();

        String url = CommonUtil.getIPUrl(getApplicationContext()) + "/LoginAction.a?doLogin";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("loginName", userName);
        // Login name and push client id go in the query string, while the password goes in the
        // POST body.
        params.addBodyParameter("loginPwd", passWord);
        params.addQueryStringParameter("clientId", PushManager.getInstance().getClientid(getApplicationContext()));
        // trim() never returns null, so the empty check is the real guard; an empty password is
        // not checked here.
        if (userName == null || userName.equals("")) {
            Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
            programDialog.dismiss();
            return;
        } else if (Utils.isFastDoubleClick()) {
            programDialog.dismiss();
            return;
        }

        HttpUtils http = new HttpUtils();
        // The socket timeout is 15000 ms, which is 15 s, a tenth of the other two requests.
        http.configSoTimeout(15000);
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                programDialog.dismiss();
                Toast.makeText(context.getApplicationContext(), "登录错误", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                if (200 == responseInfo.statusCode) {
                    try {
                        json = responseInfo.result;
                        JSONObject jsonO = new JSONObject(json);
                        String code = jsonO.getString("code");
                        // Code "01" means success; credentials and the raw reply are saved before
                        // handler processes it.
                        if ("01".equals(code)) {
                            programDialog.dismiss();
                            SharedPreferences sp = CommonUtil.getSharedPreferences(context.getApplicationContext());
                            SharedPreferences.Editor ed = sp.edit();
                            // 存用户名
                            ed.putString(getResources().getString(R.string.shared_key_username), userName);
                            // 存密码
                            ed.putString(getResources().getString(R.string.shared_key_password), passWord);
                            ed.putString(getResources().getString(R.string.shared_key_loginName), loginName);
                            ed.putString(getResources().getString(R.string.shared_key_json), json);
                            // 提交修改
                            ed.commit();
                            //收集用户信息
                            CommonUtil.addCustomizeValueToFir(userName);
                            // handler reads json, which was set above, and takes the dialog from
                            // msg.obj.
                            Message msg = new Message();
                            msg.obj = programDialog;
                            handler.sendMessage(msg);

                        } else {
                            programDialog.dismiss();
                            // Other codes map to a string resource named "c" plus the code, so
                            // "02" looks up c02. If no such resource exists, getIdentifier returns
                            // 0, and the toast then throws into the catch below.
                            int id = getResources().getIdentifier("c" + jsonO.getString("code"), "string", getPackageName());
                            Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        programDialog.dismiss();
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    // 检查网络是否连接
    public boolean isNetworkAvailable() {
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns true as soon as any network reports CONNECTED; a null manager or an empty list
        // gives false.
        if (connectivity != null) {
            // 获取网络连接管理的对象
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    // 判断当前网络是否已经连接
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the activity is not closed by default. A first press shows a toast
        // and records the time; a second press within 2000 ms ends the process with
        // System.exit(0). Other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
