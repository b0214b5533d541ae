/*
 * Runs one recording assignment screen. On each resume it fetches the assignment details and the
 * classmates' list from the server. It lets the student record an MP3 under external storage
 * /audio, with start, pause, resume and stop, and plays recordings in a popup. The field Mp3name
 * is the shared state: recordingCode sets it, while delete, the too-short rule and a successful
 * upload clear it. onDestroy saves it, with its length and label, as JSON in SharedPreferences
 * under disposeid, so onResume can show it again. Upload is two calls: UpLoadFile sends the file,
 * and on code "01" upLoad registers the returned name, deletes the local file and closes the
 * screen.
 */
package com.briverix.readinghelperstu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kubility.demo.MP3Recorder;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.bean.Student;
import com.briverix.readinghelperstu.config.CommonUtil;
import com.briverix.readinghelperstu.utils.Player;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every click reaches onClick, which dispatches on the view id; the start view both starts and
 * stops a recording, because recordingCode checks whether mp3Recorder is null.
 */
public class StuUnfinish_KWActivity extends Activity implements View.OnClickListener {
    private Context context;
    private MP3Recorder mp3Recorder;//mp3 录音类
    /**
     * Static, so the value belongs to the class rather than to one screen instance; onCreate
     * overwrites both ids from the launching Intent each time.
     */
    private static String disposeid;
    private static String workid;
    private TextView stu_unfinish_start;
    private TextView stu_unfinish_pause;
    private TextView stu_unfinish_mp3time;
    private Chronometer stu_unfinish_chronomter;
    private LinearLayout stu_unfinish_mp3_layout;
    private TextView stu_unfinish_mp3_name;
    private TextView stu_shuoming_con;
    private TextView stu_buzhi_time;
    private ImageView stu_unfinish_play_btn;
    private TextView stu_finish_delete;
    private LinearLayout stu_unfinish_school_reading;
    private TextView stu_unfinish_upload;
    /**
     * Holds only a file name, never a path; every use prepends external storage plus /audio/. Null
     * or empty means there is no kept recording.
     */
    private String Mp3name;//录音文件名
    /**
     * Classmates' entries from the last successful workDetail response, passed to
     * StuSchoolmateReading; it stays null until that first response arrives.
     */
    private ArrayList<Student> dataList;
    /**
     * Recording length in whole seconds, derived from the chronometer text, restored from the
     * saved JSON and sent as fileLength by upLoad.
     */
    private long fileTimeLen;
    private TextView stu_title_tv;
    private ImageView fh_arrow_img;
    /**
     * Non-null only while a playback popup exists; that popup's dismiss listener stops it and sets
     * it back to null.
     */
    private Player playerSeebar;//音频播放器
    private PopupWindow popupWindow;//播放弹窗

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stu_unfinish__kw);
        //获取上个界面传过来的参数
        disposeid = getIntent().getStringExtra("disposeid");
        // workid is only sent to workDetail, while disposeid is also the SharedPreferences key of
        // the saved recording and the id sent by upLoad.
        workid = getIntent().getStringExtra("workid");
        //沉浸式布局
        CommonUtil.setImmerseLayout(this);
        //申请文件写入权限
        CommonUtil.checkRuntimePermission(this);
        //控件初始化
        init();
    }

    /**
     * Looks up the views and registers this activity as the click listener on the back, start,
     * pause, play, delete, classmates and upload views; it must run before any handler touches
     * these fields.
     */
    private void init() {
        context =this;
        //返回箭头
        fh_arrow_img =(ImageView) findViewById(R.id.fh_arrow_img);
        fh_arrow_img.setOnClickListener(this);
        stu_title_tv = (TextView) findViewById(R.id.stu_title_tv);
        stu_title_tv.setText("拓展练习");
        //布置时间
        stu_buzhi_time = (TextView) findViewById(R.id.stu_buzhi_time);
        //开始录音
        stu_unfinish_start = (TextView) findViewById(R.id.stu_unfinish_start);
        stu_unfinish_start.setOnClickListener(this);
        //暂停录音
        stu_unfinish_pause = (TextView) findViewById(R.id.stu_unfinish_pause);
        stu_unfinish_pause.setOnClickListener(this);
        //录音名称
        stu_unfinish_mp3_name = (TextView) findViewById(R.id.stu_unfinish_mp3_name);
        //播放录音
        stu_unfinish_play_btn = (ImageView) findViewById(R.id.stu_unfinish_play_btn);
        stu_unfinish_play_btn.setOnClickListener(this);
        //录音时长
        stu_unfinish_mp3time = (TextView) findViewById(R.id.stu_unfinish_mp3time);
        //删除
        stu_finish_delete = (TextView) findViewById(R.id.stu_finish_delete);
        stu_finish_delete.setOnClickListener(this);
        //mp3 的框
        stu_unfinish_mp3_layout = (LinearLayout) findViewById(R.id.stu_unfinish_mp3_layout);
        //布置说明
        stu_shuoming_con= (TextView) findViewById(R.id.stu_shuoming_con);
        //同学录音
        stu_unfinish_school_reading = (LinearLayout) findViewById(R.id.stu_unfinish_school_reading);
        stu_unfinish_school_reading.setOnClickListener(this);
        //定时器
        stu_unfinish_chronomter = (Chronometer) findViewById(R.id.stu_unfinish_chronomter);
        //上传
        stu_unfinish_upload = (TextView) findViewById(R.id.stu_unfinish_upload);
        stu_unfinish_upload.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // init sets no listener on stu_fanyin_btn; that case takes the audio path from the clicked
        // view's tag and plays it in the popup.
        switch(v.getId()){
            case R.id.stu_fanyin_btn://播放同学录音
                String ps= v.getTag()+"";
                if(ps!=null&&!"".equals(ps)){
                    playMP3(ps);
                }
                break;
            case R.id.stu_unfinish_start://开始/重新 录音
                // Without mounted external storage the start click does nothing, since the
                // recording file lives there.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//有SDCard
                    if(playerSeebar!=null&&playerSeebar.isPlaying()){
                        Toast.makeText(getApplicationContext(),"正在播放无法录音",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The confirmation appears only when a finished recording is kept (name set
                    // and recorder idle) and its file still exists. Otherwise recordingCode runs
                    // directly, which stops the recording when a recorder is already running.
                    if(Mp3name != null&&!"".equals(Mp3name)&&mp3Recorder==null){
                        File file = new File(Environment.getExternalStorageDirectory()+"/audio/"+Mp3name);
                        if(file.exists()){
                            new AlertDialog.Builder(context).setTitle("操作").setMessage("你确认要重新录音？")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if(playerSeebar!=null&&playerSeebar.isPlaying()){
                                                playerSeebar.stop();
                                            }
                                            // Same clearing as the delete case: it hides the box,
                                            // deletes the file, empties the name and removes the
                                            // saved JSON, so a later resume won't restore it. Then
                                            // it starts a fresh recording.
                                            stu_unfinish_mp3_layout.setVisibility(View.INVISIBLE);
                                            File file = new File(Environment.getExternalStorageDirectory()+"/audio/"+Mp3name);
                                            file.delete();
                                            Mp3name = "";
                                            CommonUtil.getSharedPreferences(getApplicationContext()).edit().remove(disposeid).commit();
                                            recordingCode();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }else{
                            recordingCode();
                        }
                    }else {
                        recordingCode();
                    }
                }
                break;
            case R.id.stu_unfinish_pause://暂停录音
                // Toggles only while a recorder is running; isPaus decides whether this tap
                // resumes or pauses.
                if(mp3Recorder!=null&&mp3Recorder.isRecording()){
                    if(mp3Recorder.isPaus()){
                        stu_unfinish_pause.setBackgroundResource(R.mipmap.record_pause);
                        // On resume the base is rebuilt from the shown text: "01:05" gives 65
                        // seconds, so the base is set 65000 ms before now. Counting then continues
                        // from 1:05 and leaves out the paused span.
                        String[] timeStr = stu_unfinish_chronomter.getText().toString().split(":");
                        long chronometerTime = Long.valueOf(timeStr[0])*60+Long.valueOf(timeStr[1]);
                        stu_unfinish_chronomter.setBase(SystemClock.elapsedRealtime()-chronometerTime*1000);
                        stu_unfinish_chronomter.setTextColor(0xFF0066FF);
                        stu_unfinish_chronomter.start();
                        mp3Recorder.restore();
                    }else{
                        stu_unfinish_pause.setBackgroundResource(R.mipmap.record_going);
                        stu_unfinish_chronomter.setTextColor(Color.RED);
                        // stop only freezes the displayed time; the resume branch above recomputes
                        // the base, so the time spent paused is not counted.
                        stu_unfinish_chronomter.stop();
                        mp3Recorder.pause();
                    }
                }
                break;
            case R.id.stu_unfinish_play_btn://本地播放

                String path =Environment.getExternalStorageDirectory()+"/audio/"+Mp3name;
                File f = new File(path);
                // A missing file is reported to the user with the recording-permission message.
                if(!f.exists()){
                    Toast.makeText(getApplicationContext(),"请打开录音权限",Toast.LENGTH_SHORT).show();
                    return;
                }
                //播放MP3
                playMP3(path);
                break;
            case R.id.stu_finish_delete://删对应文件
                // Clears the kept recording: it hides its box, deletes the file, empties the name
                // and removes the JSON saved under disposeid, so onResume won't show it again.
                stu_unfinish_mp3_layout.setVisibility(View.INVISIBLE);
                File file = new File(Environment.getExternalStorageDirectory()+"/audio/"+Mp3name);
                file.delete();
                Mp3name = "";
                CommonUtil.getSharedPreferences(getApplicationContext()).edit().remove(disposeid).commit();
                break;
            case R.id.stu_unfinish_school_reading://同学录音
                // Blocked while recording; otherwise dataList is passed as the "data" extra and is
                // still null if no detail response has arrived yet.
                if (mp3Recorder != null&&mp3Recorder.isRecording()) {
                    Toast.makeText(getApplicationContext(),"正在录音,无法查看同学录音",Toast.LENGTH_SHORT).show();
                }else{
                    Intent intent = new Intent(context,StuSchoolmateReading.class);
                    intent.putExtra("data",dataList);
                    startActivity(intent);
                }
                break;
            case R.id.stu_unfinish_upload://上传
                // A recording in progress has already set Mp3name, so the recorder check below is
                // what stops a partly written file from being sent.
                if(Mp3name != null&&!"".equals(Mp3name)){
                    if(mp3Recorder!=null&&mp3Recorder.isRecording()){
                        Toast.makeText(getApplicationContext(),"正在录音,无法上传!",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //上传录音
                    UpLoadFile();
                }else{
                    Toast.makeText(getApplicationContext(),"请录完音再上传!",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.fh_arrow_img:
                // Finishing leads to onDestroy, which saves any kept recording for the next visit.
                this.finish();
                break;
        }
    }

    /**
     * Receives the messages from MP3Recorder, which gets this handler through setHandle in
     * recordingCode. Case -8 shows the permission dialog and resets the screen; case -1 only shows
     * a toast.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case -8:
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("录音权限被禁止,请打开后再录音!!").setIcon(R.mipmap.indicator_input_error);
                    alertDialog.setCancelable(false);
                    alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    // Returns the controls to the idle state, then stops and drops the recorder,
                    // so the next start click creates a new one; the emptied name means nothing is
                    // saved on destroy.
                    stu_unfinish_start.setBackgroundResource(R.mipmap.start_reading_btn);
                    stu_unfinish_chronomter.setVisibility(View.INVISIBLE);
                    stu_unfinish_chronomter.stop();
                    stu_unfinish_chronomter.setBase(SystemClock.elapsedRealtime());
                    stu_unfinish_pause.setVisibility(View.INVISIBLE);
                    stu_unfinish_mp3_layout.setVisibility(View.INVISIBLE);
                    mp3Recorder.stop();
                    mp3Recorder = null;
                    Mp3name = "";
                    break;
                case -1://异常消息
                    //录音失败
                    Toast.makeText(getApplicationContext(),"采样率手机不支持",Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        // Restores the recording saved by onDestroy, a JSON object with Mp3name, fileTimeLen and
        // the label file_path_tv. It is skipped while a recording runs so the current Mp3name
        // isn't replaced.
        String json = CommonUtil.getSharedPreferences(getApplicationContext()).getString(disposeid,"");
        if(!"".equals(json)&&(mp3Recorder==null||!mp3Recorder.isRecording())){
            try {
                JSONObject jsonObject = new JSONObject(json);
                Mp3name = jsonObject.getString("Mp3name");
                File file = new File(Environment.getExternalStorageDirectory()+"/audio/"+Mp3name);
                // If the file is gone from storage, only the name is cleared and the box is not
                // shown.
                if(file.exists()){
                    showExistMP3(jsonObject.getLong("fileTimeLen"),jsonObject.getString("file_path_tv"));
                }else{
                    Mp3name="";
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing key also clears the name, so the screen behaves as
                // if nothing was kept.
                Mp3name="";
                e.printStackTrace();
            }
        }
        // Runs on every resume, so returning from another screen fetches the details and the
        // student list again.
        requestData();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stopping first freezes the text, which is still read below to compute the length.
        if(stu_unfinish_chronomter!=null){
            stu_unfinish_chronomter.stop();
        }
        if(mp3Recorder != null && mp3Recorder.isRecording()){
            // Same "mm:ss" parse as recordingCode: "00:07" gives minute 0 and seconds 7.
            String[] time = stu_unfinish_chronomter.getText().toString().split(":");
            stu_unfinish_chronomter.setBase(SystemClock.elapsedRealtime());//重新计算结束
            // 分钟 秒
            long minute = Long.valueOf(time[0]);
            long seconds = Long.valueOf(time[1]);
            // 停止录音
            mp3Recorder.stop();
            // Same rule as recordingCode: only recordings longer than 2 seconds get a length and a
            // label, and both are saved below; a shorter one is dropped.
            if (minute != 0 || seconds > 2) {
                fileTimeLen = minute * 60 + seconds;
                stu_unfinish_mp3time.setText(minute + "'" + seconds + "\"");
            } else {
                Mp3name = "";
            }
        }
        // 关闭仍打开的播放弹窗, 其关闭监听停止并释放播放器
        if(playerSeebar!=null){
            // Dismissing runs the popup's dismiss listener, which stops the player and sets
            // playerSeebar to null.
            popupWindow.dismiss();
        }
        if(handler!=null){
            // Drops pending recorder messages, so the -8 case can't run against this destroyed
            // screen.
            handler.removeCallbacksAndMessages(null);
        }
        // Saves the kept recording under disposeid for the next visit; when the name is empty
        // nothing is written and any earlier entry stays stored.
        if(Mp3name!=null&&!"".equals(Mp3name)){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Mp3name",Mp3name);
                jsonObject.put("fileTimeLen",fileTimeLen);
                // The label is saved as shown, for example 1'5", and onResume puts it back without
                // recomputing it.
                jsonObject.put("file_path_tv",stu_unfinish_mp3time!=null?stu_unfinish_mp3time.getText():"");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SharedPreferences.Editor editor = CommonUtil.getSharedPreferences(getApplicationContext()).edit();
            editor.putString(disposeid,jsonObject.toString()).commit();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only request code 10 is handled: a grant needs no action, while a denial or an empty
        // result shows a toast.
        switch (requestCode) {
            case 10:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(getApplicationContext(), "未获得文件访问权限,将无法录音", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
    /**
     *接口调用:获取做题数据
     */
    private void requestData() {
        // Can be cancelled with back but not by touching outside; both callbacks dismiss it.
        final ProgressDialog programDialog = new ProgressDialog(context);
        programDialog.setMessage("正在加载数据……");
        programDialog.setCanceledOnTouchOutside(false);
        programDialog.setCancelable(true);
        programDialog.show();
        // The base comes from CommonUtil.getIPUrl, while UpLoadFile builds its URL from the
        // app_url resource.
        String url = CommonUtil.getIPUrl(getApplicationContext())+"/WorkAction.a?workDetail";// 请求路径
        RequestParams params = new RequestParams(); // 请求参数
        //ID
        params.addQueryStringParameter("id", CommonUtil.getSharedPreferences(getApplicationContext()).getString(getResources().getString(R.string.shared_key_id), ""));
        //作业ID
        params.addQueryStringParameter("workid", workid);
        //分配ID
        params.addQueryStringParameter("disposeid", disposeid);
        // Query fields: the stored user id, workid, disposeid and a fixed unionMates of 1.
        params.addQueryStringParameter("unionMates", "1");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {//访问网络
            @Override
            public void onFailure(HttpException error, String msg) {
                programDialog.dismiss();
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                programDialog.dismiss();
                // The screen is updated only on status 200 with code "01"; other outcomes are
                // silent apart from the parse-error toast.
                if (200 == response.statusCode) {
                    try {
                        JSONObject jsonO = new JSONObject(response.result);
                        if ("01".equals(jsonO.getString("code"))) {
                            //如果 返回码 为 “01” 则状态为正确返回，继续 解析。
                            JSONObject jsonObject = jsonO.getJSONObject("content");
                            String deploytime = jsonObject.getString("deploytime");//布置时间
                            String worksm = jsonObject.getString("work");//布置说明
                            // decs stays empty; initData receives it but does not use it.
                            String decs = "";
                            JSONArray jsonStu = jsonObject.getJSONArray("students");
                            initData(worksm,decs,deploytime);
                            // The list is reused and cleared rather than replaced, so repeated
                            // resumes don't stack duplicate students.
                            if(dataList == null){
                                dataList = new ArrayList<>();
                            }else{
                                dataList.clear();
                            }
                            // Each element needs all six string fields. A missing one throws a
                            // JSONException, leaves the list partly filled and ends in the
                            // "json解析失败" toast.
                            for (int i = 0;i < jsonStu.length(); i++) {
                                JSONObject jsonStudent = jsonStu.getJSONObject(i);
                                //初始化一个 Student对象
                                Student student = new Student();
                                student.setId(jsonStudent.getString("id"));//ID
                                student.setName(jsonStudent.getString("name"));//名字
                                student.setUrl(jsonStudent.getString("url"));
                                student.setUp(jsonStudent.getString("up"));
                                student.setFileLength(jsonStudent.getString("fileLength"));
                                student.setFlag(jsonStudent.getString("flag"));
                                //数据填充
                                dataList.add(student);
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "json解析失败", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * 数据初始化
     * @param worksm 布置说明
     * @param decs 作业描述
     * @param deploytime 布置时间
     */
    private void initData(String worksm, String decs, String deploytime) {
        // Only the description and the deploy time reach the screen.
        stu_shuoming_con.setText(worksm);
        stu_buzhi_time.setText(deploytime);
    }

    /**
     * 上传Mp3到服务器
     */
    private void UpLoadFile() {
        // Horizontal style, so onLoading can show upload progress as a bar.
        final ProgressDialog programDialog = new ProgressDialog(context);
        programDialog.setMessage("正在上传录音……");
        programDialog.setCanceledOnTouchOutside(false);
        programDialog.setCancelable(true);
        programDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        programDialog.show();
        // The file goes in the multipart body field "file", with type=1 in the query.
        String url =getResources().getString(R.string.app_url)+"/Recording.a";// 请求路径
        RequestParams params = new RequestParams(); // 请求参数
        String filePath =Environment.getExternalStorageDirectory()+"/audio/"+Mp3name;
        File file = new File(filePath);
        params.addBodyParameter("file", file);
        params.addQueryStringParameter("type", "1");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current,
                                  boolean isUploading) {
                // current and total are byte counts cast to int; for example, 40960 of 102400
                // fills the bar to 40%.
                programDialog.setIndeterminate(false);
                programDialog.setProgress((int) current);//进度条的值
                programDialog.setMax((int) total);//进度条的总值
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {

                if (200 == response.statusCode) {
                    try {
                        JSONObject jsonO = new JSONObject(response.result);
                        if ("01".equals(jsonO.getString("code"))) {
                            //如果 返回码 为 “01” 则状态为正确返回，继续 解析。
                            String filename = jsonO.getString("content");
                            programDialog.dismiss();
                            //上传后录音数据库
                            upLoad(filename);
                        } else {
                            // A non-"01" code, a parse error and a non-200 status each show a
                            // different toast; all three keep the local file and Mp3name for
                            // another try.
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.network_info_server_error), Toast.LENGTH_SHORT).show();
                            programDialog.dismiss();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.network_info_upload_failed), Toast.LENGTH_SHORT).show();
                        programDialog.dismiss();
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.network_info_server_busy), Toast.LENGTH_SHORT).show();
                    programDialog.dismiss();
                }
            }

            @Override
            public void onFailure(HttpException error, String msgs) {

                // The local file and Mp3name are kept, so the student can upload again.
                programDialog.dismiss();
                error.printStackTrace();
                Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * 在弹窗中播放mp3
     * @param path 播放地址
     */

    private void playMP3(final String path) {
        // 找到布局文件
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new popup and builds a new Player.
        View layout = mLayoutInflater.inflate(R.layout.play_online_popup, null);
        // 找到布局控件
        final SeekBar music_progress = (SeekBar) layout.findViewById(R.id.music_progress);
        final Button play_popup_playing= (Button) layout.findViewById(R.id.play_popup_playing);
        final TextView play_time_left = (TextView) layout.findViewById(R.id.play_time_left);
        final TextView play_time_right = (TextView) layout.findViewById(R.id.play_time_right);
        final ImageView indicatorImageView = (ImageView) layout.findViewById(R.id.loading);
        final Animation indicatorAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.refresh_button_rotation);
        // The interpolator floors progress to tenths, so the 500 ms rotation moves in 10 steps; an
        // input of 0.37 gives 0.3.
        indicatorAnimation.setDuration(500);
        indicatorAnimation.setInterpolator(new Interpolator() {
            private final int frameCount = 10;
            @Override
            public float getInterpolation(float input) {
                return (float)Math.floor(input * frameCount) / frameCount;
            }
        });
        indicatorImageView.startAnimation(indicatorAnimation);
        // SeekBar 暂停按钮
        play_popup_playing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between pause and play on the current player and switches the button
                // icon with it.
                if(playerSeebar.isPlaying()){
                    playerSeebar.pause();
                    play_popup_playing.setBackgroundResource(R.mipmap.poup_play);
                }else{
                    playerSeebar.play();
                    play_popup_playing.setBackgroundResource(R.mipmap.poup_paues);
                }
            }
        });
        // SeekBar 拖动监听
        music_progress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);// 获取焦点

        // Runs whenever the popup closes, whether by outside touch, back or onDestroy, and
        // releases the current player.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                playerSeebar.stop();
                playerSeebar = null;
            }
        });
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.poup_back));
        popupWindow.setOutsideTouchable(true); // 设置可允许在外点击消失
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        float density = getDisplayDensity();
        // 设置宽度
        popupWindow.setWidth((int)(300*density));
        // 设置高度
        popupWindow.setHeight((int)(170*density));
        // 设置显示位置
        popupWindow.showAtLocation(stu_unfinish_mp3_layout,
                Gravity.CENTER, 0, 0);
        playerSeebar = new Player(music_progress, popupWindow,indicatorImageView,play_time_left,play_time_right,indicatorAnimation);
        // 弹窗关闭会清空playerSeebar, 子线程用自己的引用
        final Player player = playerSeebar;
        // 在子线程中开始播放
        new Thread(new Runnable() {
            @Override
            public void run() {
                // playUrl runs off the main thread. The local reference stays valid even if the
                // popup closes and playerSeebar becomes null before it runs.
                player.playUrl(path);
            }
        }).start();
    }

    /**
     * SeekBar 拖动监听
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        /**
         * Target position in milliseconds; it is recomputed on each change and applied when the
         * drag ends.
         */
        int progress;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Maps the bar position to media time. With max 100, position 25 and a 240000 ms
            // track, progress becomes 60000 ms. Multiplying before dividing keeps integer
            // precision.
            this.progress = playerSeebar.mediaPlayer.getDuration() * progress
                    /seekBar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Seeks only once the finger lifts, so dragging doesn't seek at every step.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字
            playerSeebar.mediaPlayer.seekTo(progress);
        }
    }

    /**
     * Pixels per dp of the default display, used to size the playback popup.
     */
    public float getDisplayDensity() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric.density;
    }

    /**
     * Second upload step, called only from UpLoadFile once the server has returned a stored name.
     * It sends that name, the length in seconds and disposeid.
     */
    private void upLoad(String filename) {
        String RequestUrl = CommonUtil.getIPUrl(getApplicationContext())+"/Recording.a?uploadMyRecordInfo";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("fileName", filename);//上传后的文件名
        params.addQueryStringParameter("fileLength",fileTimeLen+"");//录音时长
        params.addQueryStringParameter("id", disposeid);
        HttpUtils httputils = new HttpUtils();
        httputils.send(HttpRequest.HttpMethod.POST, RequestUrl, params, new RequestCallBack<String>() {
            // 连接失败
            @Override
            public void onFailure(HttpException error, String result) {
                Toast.makeText(getApplicationContext(), "录音文件上传失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // CommonUtil.isDone decides whether the server accepted the record.
                if (CommonUtil.isDone(responseInfo)) {
                    //录音信息已保存后删本地文件
                    new File(Environment.getExternalStorageDirectory()+"/audio/"+Mp3name).delete();
                    Mp3name = "";
                    SharedPreferences sharedPreferences = CommonUtil.getSharedPreferences(getApplicationContext());
                    // Lowers the stored shared_key_KWwork counter by one; a missing value reads as
                    // 0 and is stored as -1.
                    int cl = sharedPreferences.getInt(getResources().getString(R.string.shared_key_KWwork),0);
                    --cl;
                    sharedPreferences.edit().putInt(getResources().getString(R.string.shared_key_KWwork),cl).commit();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_info_upload_succeed), Toast.LENGTH_LONG).show();
                    // The screen closes only after the record is stored, and only then is the
                    // local file deleted.
                    StuUnfinish_KWActivity.this.finish();
                } else {
                    // 未保存: 录音保留, 可以再上传
                    onFailure(null, responseInfo.result);
                }
            }
        });
    }

    /**
     * 录音文件存在的视图界面
     * @param timeLen 录音时长
     * @param file_path_tvstr 录音时长字符串  如 0'5"
     */
    private void showExistMP3(long timeLen,String file_path_tvstr) {
        // Shows the kept recording's box with its saved length and label; Mp3name must already be
        // set, because its text is displayed.
        stu_unfinish_mp3_layout.setVisibility(View.VISIBLE);
        fileTimeLen = timeLen;//录音时长
        stu_unfinish_mp3_name.setText(Mp3name);
        stu_unfinish_mp3time.setText(file_path_tvstr);
    }

    /**
     * 录音
     */
    private void recordingCode() {
        try{
            // A null recorder means this call starts recording; otherwise it stops the running
            // one, so each start click toggles.
            if (mp3Recorder == null) {
                String mp3 = Environment.getExternalStorageDirectory()+"/audio";
                File fileRawPa = new File(mp3);
                if(!fileRawPa.exists()){
                    fileRawPa.mkdirs();
                }
                // The name is the current time in whole seconds since the epoch plus ".mp3", so
                // two starts within the same second share a name.
                Mp3name = System.currentTimeMillis() / 1000 + ".mp3"; // 录音文件名
                String filePath = mp3+"/"+Mp3name; // 路径
                File fileRaw = new File(filePath);
                try{
                    // Creating the empty file first tests write access; on failure the name is
                    // cleared and no recorder is started.
                    fileRaw.createNewFile();
                }catch(Exception e){
                    Mp3name ="";
                    //若已禁止读写权限，会提示操作异常
                    CommonUtil.sendExceptionToFir(e);
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),"未获得文件访问权限,无法录音",Toast.LENGTH_SHORT).show();
                    return;
                }
                fileRaw.setWritable(true);
                stu_unfinish_pause.setVisibility(View.VISIBLE);
                // Records to the same /audio path at a sample rate of 44100 Hz.
                mp3Recorder = new MP3Recorder(Environment.getExternalStorageDirectory()+"/audio/"+Mp3name, 44100);
                mp3Recorder.setHandle(handler);
                mp3Recorder.start();
                stu_unfinish_chronomter.setVisibility(View.VISIBLE);
                // Setting the base to now makes the chronometer start at 00:00.
                stu_unfinish_chronomter.setBase(SystemClock.elapsedRealtime());
                stu_unfinish_chronomter.start();
                stu_unfinish_start.setBackgroundResource(R.mipmap.stop_reading_btn);
            } else {
                stu_unfinish_pause.setVisibility(View.INVISIBLE);
                stu_unfinish_start.setBackgroundResource(R.mipmap.start_reading_btn);
                stu_unfinish_chronomter.setVisibility(View.INVISIBLE);
                stu_unfinish_chronomter.stop();
                // The text is read before the base reset on the next line, because that reset sets
                // the display back to 00:00.
                String[] time = stu_unfinish_chronomter.getText().toString().split(":");
                stu_unfinish_chronomter.setBase(SystemClock.elapsedRealtime());//重新计算结束
                stu_unfinish_chronomter.setTextColor(0xFF0066FF);
                stu_unfinish_pause.setBackgroundResource(R.mipmap.record_pause);
                // 分钟 秒
                long minute = Long.valueOf(time[0]);
                long seconds = Long.valueOf(time[1]);
                // Recordings of 2 seconds or less are dropped. "00:02" is rejected, "00:03" is
                // kept with fileTimeLen 3, and "01:05" is kept as 65 with the label 1'5".
                if (minute == 0 && seconds <=2) {
                    stu_unfinish_mp3_layout.setVisibility(View.INVISIBLE);
                    // 停止录音
                    mp3Recorder.stop();
                    mp3Recorder =null;
                    Mp3name="";
                    Toast.makeText(getApplicationContext(),"录音时间太短，请大于2秒",Toast.LENGTH_SHORT).show();
                } else {
                    stu_unfinish_mp3_layout.setVisibility(View.VISIBLE);
                    // 停止录音
                    mp3Recorder.stop();
                    mp3Recorder =null;
                    fileTimeLen = minute * 60 + seconds;
                    stu_unfinish_mp3_name.setText(Mp3name);
                    stu_unfinish_mp3time.setText(minute + "'" + seconds + "\"");
                }
            }
        }catch(Exception e){
            CommonUtil.sendExceptionToFir(e);
            e.printStackTrace();
        }

    }
}
