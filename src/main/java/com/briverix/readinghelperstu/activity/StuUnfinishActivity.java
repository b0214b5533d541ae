/*
 * Shows one textbook reading exercise to a student and lets them play the sample reading, record
 * their own reading as an MP3, then play, delete or upload it, and open classmates' readings. Each
 * onResume restores a recording saved under the exercise id in shared preferences, then reloads
 * the exercise from the server. onDestroy stops any recording in progress and writes the
 * recording's name, length in seconds and label back under that key. The mp3Recorder field is the
 * recording state: recordingCode starts a recorder when it is null and stops and clears it
 * otherwise. The chronometer's "mm:ss" text is parsed to get the recorded length. Upload has two
 * steps: UpLoadFile posts the file, and upLoad posts the returned server file name, then deletes
 * the local file.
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
 * 课本练习未完成界面
 */
public class StuUnfinishActivity extends Activity implements View.OnClickListener{
	/**
	 * Set in init and used as the owner of every dialog and popup this screen builds.
	 */
	private Context context;
	//课本练习id
	private static String disposeid;
	//作业id
	private static String workid;
	//布置时间
	private TextView stu_buzhi_time;
	//说明内容
	private TextView stu_shuoming_con;
	//范读时间
	private TextView stu_fanyin_time;
	//范读按钮
	private TextView stu_fanyin_btn;
	//范读文字内容
	private TextView stu_fanyin_con;
	//开始录音
	private TextView stu_unfinish_start;
	//暂停录音
	private TextView stu_unfinish_pause;
	//查看同学朗读
	private LinearLayout stu_unfinish_school_reading;
	//标题显示
	private TextView stu_title_tv;
	//返回按钮
	private ImageView fh_arrow_img;
	// 同学朗读集合
	private ArrayList<Student> dataList;
	/**
	 * Non-null only while a recording is running, between a start in recordingCode and its stop
	 * there or in the error handler. Click handlers test it to refuse playback, upload or leaving
	 * for classmates during recording.
	 */
	private MP3Recorder mp3Recorder;
	/**
	 * Besides showing elapsed time, its displayed text is split on ':' to get minutes and seconds,
	 * both when stopping and when resuming after a pause.
	 */
	private Chronometer stu_unfinish_chronomter;
	//上传按钮
	private TextView stu_unfinish_upload;
	//mp3名字
	private String Mp3name;
	//mp3时间长度
	private long fileTimeLen;
	//mp3时间显示
	private TextView stu_unfinish_mp3time;
	//录音的布局
	private LinearLayout stu_unfinish_mp3_layout;
	//录音名字
	private TextView stu_unfinish_mp3_name;
	//播放按钮
	private ImageView stu_unfinish_play_btn;
	//删除按钮
	private TextView stu_finish_delete;
	//音频播放组件
	private Player playerSeebar;
	//播放弹窗
	private PopupWindow popupWindow;
	/**
	 * The two ids must be read before onResume, which runs after onCreate and sends them in
	 * requestData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stu_unfinish);
		disposeid=this.getIntent().getStringExtra("disposeid");
		workid=this.getIntent().getStringExtra("workid");
		CommonUtil.setImmerseLayout(this);
		CommonUtil.checkRuntimePermission(this);
		init();
	}
	/**
	 * Binds the views and registers this activity as the click listener. It must run after
	 * setContentView, and it sets context before any dialog can be built.
	 */
	private void init() {
		context=this;
		fh_arrow_img = (ImageView) findViewById(R.id.fh_arrow_img);
		fh_arrow_img.setOnClickListener(this);
		stu_title_tv=(TextView)findViewById(R.id.stu_title_tv);
		stu_title_tv.setText("课本练习");
		stu_fanyin_btn=(TextView)findViewById(R.id.stu_fanyin_btn);
		stu_fanyin_btn.setOnClickListener(this);
		stu_fanyin_time=(TextView)findViewById(R.id.stu_fanyin_time);
		stu_buzhi_time=(TextView)findViewById(R.id.stu_buzhi_time);
		stu_unfinish_start=(TextView)findViewById(R.id.stu_unfinish_start);
		stu_unfinish_start.setOnClickListener(this);
		stu_unfinish_pause=(TextView)findViewById(R.id.stu_unfinish_pause);
		stu_unfinish_pause.setOnClickListener(this);
		stu_unfinish_mp3_name=(TextView)findViewById(R.id.stu_unfinish_mp3_name);
		stu_unfinish_play_btn=(ImageView)findViewById(R.id.stu_unfinish_play_btn);
		stu_unfinish_play_btn.setOnClickListener(this);
		stu_unfinish_mp3time=(TextView)findViewById(R.id.stu_unfinish_mp3time);
		stu_finish_delete=(TextView)findViewById(R.id.stu_finish_delete);
		stu_finish_delete.setOnClickListener(this);
		stu_unfinish_mp3_layout=(LinearLayout)findViewById(R.id.stu_unfinish_mp3_layout);
		stu_shuoming_con=(TextView)findViewById(R.id.stu_shuoming_con);
		stu_fanyin_con=(TextView)findViewById(R.id.stu_fanyin_con);
		stu_unfinish_school_reading=(LinearLayout)findViewById(R.id.stu_unfinish_school_reading);
		stu_unfinish_school_reading.setOnClickListener(this);
		stu_unfinish_chronomter=(Chronometer)findViewById(R.id.stu_unfinish_chronomter);
		stu_unfinish_upload=(TextView)findViewById(R.id.stu_unfinish_upload);
		stu_unfinish_upload.setOnClickListener(this);
		stu_fanyin_time=(TextView)findViewById(R.id.stu_fanyin_time);
		stu_fanyin_time.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Each branch does nothing more than its own action,
		// so an unknown id falls through harmlessly.
		switch (v.getId()) {
		//范读
		case R.id.stu_fanyin_btn:
			// The tag holds the full sample URL set by requestData. Concatenating with "" turns a
			// null tag into the text "null", which is why the null test is made on the tag itself.
			String ps = v.getTag()+"";
			if (v.getTag() != null && !"".equals(ps)) {
				if(mp3Recorder!=null&&mp3Recorder.isRecording()){
					Toast.makeText(getApplicationContext(), "正在录音,无法播放", Toast.LENGTH_SHORT).show();
				}else{
					playMP3(ps);
				}
			}
			break;
		//范读时间
		case R.id.stu_fanyin_time:
			// The time label carries the same URL tag as the sample button, so tapping either
			// plays the sample.
			String ps1 = v.getTag()+"";
			if (v.getTag() != null && !"".equals(ps1)) {
				if(mp3Recorder!=null&&mp3Recorder.isRecording()){
					Toast.makeText(getApplicationContext(), "正在录音,无法播放", Toast.LENGTH_SHORT).show();
				}else{
					playMP3(ps1);
				}
			}
			break;
		//开始录音
		case R.id.stu_unfinish_start:
			//判断外部存储是否可用
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				if(playerSeebar!=null&&playerSeebar.isPlaying()){
					Toast.makeText(getApplicationContext(), "正在播放无法录音", Toast.LENGTH_SHORT).show();
				}else{
					//先判断有没有已经录好的音频
					if(Mp3name!=null&&!"".equals(Mp3name)&&mp3Recorder==null){
						File file=new File(Environment.getExternalStorageDirectory() + "/audio/" + Mp3name);
						if(file.exists()){
							AlertDialog.Builder iBuilder = new AlertDialog.Builder(context);
							iBuilder.setTitle("操作").setMessage("你确认要重新录音？")
									.setPositiveButton("确定", new AlertDialog.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											// The old file, name and stored entry are all cleared
											// before a new recording starts, so onDestroy cannot
											// save the replaced name.
											if (playerSeebar!=null&&playerSeebar.isPlaying()) {
												playerSeebar.stop();
											}
											stu_unfinish_mp3_layout.setVisibility(View.INVISIBLE);
											File file=new File(Environment.getExternalStorageDirectory() + "/audio/"+ Mp3name);
											file.delete();
											Mp3name="";
											CommonUtil.getSharedPreferences(getApplicationContext()).edit().remove(disposeid).commit();
											recordingCode();
										}
									}).setNegativeButton("取消",new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							}).show();
						}else{
							// The saved name points at a file that no longer exists, so recording
							// starts without asking.
							recordingCode();
						}
					}else{
						recordingCode();
					}
				}
			}
			break;
			//暂停录音
		case R.id.stu_unfinish_pause:
			// Pause and resume act only on an active recording; otherwise the button is ignored.
			if (mp3Recorder!=null&&mp3Recorder.isRecording()) {
				if(mp3Recorder.isPaus()){
					stu_unfinish_pause.setBackgroundResource(R.mipmap.record_pause);
					String[] split = stu_unfinish_chronomter.getText().toString().split(":");
					// While paused the chronometer was stopped, so its base is rebuilt from the
					// shown text: "01:05" gives 65 s and base = now - 65000 ms, and counting
					// resumes from 01:05.
					stu_unfinish_chronomter.setBase(SystemClock.elapsedRealtime()- (Long.valueOf(split[0]) * 60 + Long.valueOf(split[1])) * 1000);
					stu_unfinish_chronomter.setTextColor(Color.parseColor("#0066FF"));
					stu_unfinish_chronomter.start();
					mp3Recorder.restore();
				}else{
					// Pausing freezes the chronometer and turns it red, and the recorder is paused
					// after the display changes.
					stu_unfinish_pause.setBackgroundResource(R.mipmap.record_going);
					stu_unfinish_chronomter.setTextColor(Color.RED);
					stu_unfinish_chronomter.stop();
					mp3Recorder.pause();
				}
			}
			break;
			//播放录音
		case R.id.stu_unfinish_play_btn:
			// Plays the local recording through the same popup player used for the sample URL.
			String path = Environment.getExternalStorageDirectory() + "/audio/" + Mp3name;
			File f = new File(path);
			if (f.exists()) {
				playMP3(path);
			}else{
				Toast.makeText(getApplicationContext(), "请打开录音权限", Toast.LENGTH_SHORT).show();
			}
			break;
			//删除已经录好的音频
		case R.id.stu_finish_delete:
			// Hides the recording row, deletes the file and removes the stored entry, so neither
			// onResume nor upload sees this recording again.
			stu_unfinish_mp3_layout.setVisibility(View.INVISIBLE);
			File file=new File(Environment.getExternalStorageDirectory() + "/audio/"+ Mp3name);
			file.delete();
			Mp3name="";
			CommonUtil.getSharedPreferences(getApplicationContext()).edit().remove(disposeid).commit();
			break;
			//查看同学朗读
		case R.id.stu_unfinish_school_reading:
			if(mp3Recorder!=null&&mp3Recorder.isRecording()){
				Toast.makeText(getApplicationContext(), "正在录音,无法查看同学录音", Toast.LENGTH_SHORT).show();
			}else{
				// dataList is filled by requestData, so before the first successful load the extra
				// is null.
				Intent intent = new Intent(context, StuSchoolmateReading.class);
				intent.putExtra("data", dataList);
				startActivity(intent);
			}
			break;
			//上传录音
		case R.id.stu_unfinish_upload:
			// Upload needs a finished recording name and no recording in progress.
			if (Mp3name != null && !"".equals(Mp3name)) {
				if(mp3Recorder!=null&&mp3Recorder.isRecording()){
					Toast.makeText(getApplicationContext(), "正在录音,无法上传!", Toast.LENGTH_SHORT).show();
				}else{
					UpLoadFile();
				}
			} else {
				Toast.makeText(getApplicationContext(), "请录完音再上传!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.fh_arrow_img:
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		// The JSON stored here is written by onDestroy with the keys Mp3name, fileTimeLen and
		// file_path_tv.
		String json = CommonUtil.getSharedPreferences(getApplicationContext()).getString(disposeid, "");
		if(!"".equals(json)){
			// A restored name is not applied while a recorder is running, so the name of the
			// recording in progress is kept.
			if(mp3Recorder==null||!mp3Recorder.isRecording()){
				//显示存在的MP3
				try {
					JSONObject jsonObject = new JSONObject(json);
					Mp3name = jsonObject.getString("Mp3name");
					File file=new File(Environment.getExternalStorageDirectory() + "/audio/" + Mp3name);
					// If the file is gone, or the JSON is unreadable, the name is cleared and the
					// row stays hidden.
					if(file.exists()){
						showExistMP3(jsonObject.getLong("fileTimeLen"),jsonObject.getString("file_path_tv"));
					}else{
						Mp3name="";
					}
				} catch (JSONException e) {
					Mp3name="";
					e.printStackTrace();
				}
			}
		}
		// Runs on every resume, so coming back from the classmates screen reloads the details and
		// the classmate list.
		requestData();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// The chronometer is stopped first so its text no longer changes while it is parsed below.
		if(stu_unfinish_chronomter!=null){
			stu_unfinish_chronomter.stop();
		}
		if (mp3Recorder != null&&mp3Recorder.isRecording()) {
			// For example "00:07" gives 0 min and 7 s, so fileTimeLen becomes 7 and the label
			// reads 0'7".
			String[] split = stu_unfinish_chronomter.getText().toString().split(":");
			stu_unfinish_chronomter.setBase(SystemClock.elapsedRealtime());
			long mins = Long.valueOf(split[0]);
			long seconds = Long.valueOf(split[1]);
			mp3Recorder.stop();
			// This uses the same over-2-seconds rule as recordingCode, so a recording is only
			// measured, labelled and kept when it is long enough.
			if (mins != 0 || seconds > 2) {
				//获取文件长度，单位秒
				fileTimeLen=mins*60+seconds;
				stu_unfinish_mp3time.setText(mins + "'" + seconds + "\"");
			} else {
				Mp3name="";
			}
		}
		// 关闭仍打开的播放弹窗, 其关闭监听停止并释放播放器
		if(playerSeebar!=null){
			popupWindow.dismiss();
		}
		if(handler!=null){
			// Drops pending recorder messages, so the error handler cannot touch this screen after
			// it is destroyed.
			handler.removeCallbacksAndMessages(null);
		}
		//保存录音数据
		if(Mp3name!=null&&!"".equals(Mp3name)){
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("Mp3name", Mp3name);
				jsonObject.put("fileTimeLen", fileTimeLen);
				jsonObject.put("file_path_tv", stu_unfinish_mp3time!=null?stu_unfinish_mp3time.getText():"");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SharedPreferences sp = CommonUtil.getSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit = sp.edit();
			edit.putString(disposeid, jsonObject.toString()).commit();
		}
		super.onDestroy();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 10 is handled. A denial, or an empty result, just shows a warning and
        // recording is still attempted later.
        switch (requestCode){
            case 10:
                boolean isPermission=grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED;
                if(!isPermission){
                    Toast.makeText(getApplicationContext(),"未获得文件访问权限,将无法录音",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

	//请求课本练习的数据
	private void requestData() {
		// The loading dialog can be closed with Back but not by touching outside. Every response
		// path dismisses it.
		final ProgressDialog programDialog = new ProgressDialog(context);
		programDialog.setMessage("正在加载数据……");
		programDialog.setCanceledOnTouchOutside(false);
		programDialog.setCancelable(true);
		programDialog.show();
		// Posts the stored user id, workid, disposeid and unionMates=1 to the workDetail action on
		// the configured server address.
		String url = CommonUtil.getIPUrl(getApplicationContext()) + "/WorkAction.a?workDetail";
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("id", CommonUtil.getSharedPreferences(getApplicationContext()).getString(getResources().getString(R.string.shared_key_id), ""));
		params.addQueryStringParameter("workid", workid);
		params.addQueryStringParameter("disposeid", disposeid);
		params.addQueryStringParameter("unionMates", "1");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				programDialog.dismiss();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				programDialog.dismiss();
				// Only HTTP 200 with code "01" updates the screen. Any other code, or a failure,
				// leaves the views as they were.
				if (200 == responseInfo.statusCode) {
					try {
						JSONObject jsonO = new JSONObject(responseInfo.result);
						String code = jsonO.getString("code");
						if ("01".equals(code)) {
							JSONObject jsonObject = jsonO.getJSONObject("content");
							String deploytime = jsonObject.getString("deploytime");
							String worksm = jsonObject.getString("work");
							String decs = "";
							JSONArray jsonArr = jsonObject.getJSONArray("examples");
							JSONArray jsonStu = jsonObject.getJSONArray("students");
							// Only the first example is used. An empty url, or no examples at all,
							// hides both sample controls.
							if (jsonArr.length() > 0) {
								JSONObject jsonDecs = jsonArr.getJSONObject(0);
								decs = jsonDecs.getString("decs");
								if(!"".equals(jsonDecs.getString("url"))){
									long time = jsonDecs.getLong("fileLength");
									// Turns the length in seconds into minutes and seconds: 75
									// gives 1'15".
									stu_fanyin_time.setText(time / 60 + "'" + time % 60 + "\"");
									stu_fanyin_time.setTag(CommonUtil.getIPUrlforPlay(getApplicationContext())+jsonDecs.getString("url"));
									stu_fanyin_btn.setVisibility(View.VISIBLE);
									stu_fanyin_btn.setTag(CommonUtil.getIPUrlforPlay(getApplicationContext())+jsonDecs.getString("url"));
								}else{
									stu_fanyin_btn.setVisibility(View.INVISIBLE);
									stu_fanyin_time.setVisibility(View.INVISIBLE);
								}
							}else{
								stu_fanyin_btn.setVisibility(View.INVISIBLE);
								stu_fanyin_time.setVisibility(View.INVISIBLE);
							}
							initData(worksm, decs, deploytime);
							// The list is reused and cleared, so each reload replaces the
							// classmates instead of appending to them.
							if (dataList == null) {
								dataList = new ArrayList<Student>();
							} else {
								dataList.clear();
							}
							for (int i = 0; i < jsonStu.length(); i++) {
								JSONObject jsonStudent = jsonStu.getJSONObject(i);
								Student student = new Student();
								student.setId(jsonStudent.getString("id"));
								student.setName(jsonStudent.getString("name"));
								student.setUrl(jsonStudent.getString("url"));
								student.setUp(jsonStudent.getString("up"));
								student.setFileLength(jsonStudent.getString("fileLength"));
								student.setFlag(jsonStudent.getString("flag"));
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
	//初始化数据
	private void initData(String worksm, String decs, String deploytime) {
		stu_shuoming_con.setText(worksm);
		stu_fanyin_con.setText(decs);
		stu_buzhi_time.setText(deploytime);
	}
	//上传文件
	private void UpLoadFile() {
		// First upload step: sends the file as the multipart field "file" with type=1 to the host
		// from the app_url resource. The horizontal dialog shows byte progress.
		final ProgressDialog programDialog = new ProgressDialog(context);
		programDialog.setMessage("正在上传录音……");
		programDialog.setCanceledOnTouchOutside(false);
		programDialog.setCancelable(true);
		programDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		programDialog.show();
		String url = getResources().getString(R.string.app_url) + "/Recording.a";
		RequestParams params = new RequestParams();
		String filePath = Environment.getExternalStorageDirectory() + "/audio/" + Mp3name;
		final File file = new File(filePath);
		params.addBodyParameter("file", file);
		params.addQueryStringParameter("type", "1");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
			}
			@Override
			public void onLoading(long total, long current,boolean isUploading) {
				// Called repeatedly during the transfer: current and total bytes are cast to int
				// and become the dialog's progress and maximum.
				programDialog.setIndeterminate(false);
				programDialog.setProgress((int) current);
				programDialog.setMax((int) total);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (200 == responseInfo.statusCode) {
					try {
						JSONObject jsonO = new JSONObject(responseInfo.result);
						String code = jsonO.getString("code");
						// Code "01" returns the server-side file name, which the second step
						// needs. Every branch dismisses the dialog.
						if ("01".equals(code)) {
							String filename = jsonO.getString("content");
							programDialog.dismiss();
							//提交录音信息
							upLoad(filename);
						} else {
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
			public void onFailure(HttpException error, String msg) {
				programDialog.dismiss();
				error.printStackTrace();
				Toast.makeText(getApplicationContext(), "上传失败",Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * path may be a remote URL or a local file path. The popup is built and shown first, then a
	 * Player bound to its widgets loads and plays the audio on a background thread.
	 */
	private void playMP3(final String path) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myLayout = inflater.inflate(R.layout.play_online_popup, null);
		SeekBar music_progress = (SeekBar) myLayout.findViewById(R.id.music_progress);
		final Button play_popup_playing = (Button) myLayout.findViewById(R.id.play_popup_playing);
		TextView play_time_left = (TextView) myLayout.findViewById(R.id.play_time_left);
		TextView play_time_right = (TextView) myLayout.findViewById(R.id.play_time_right);
		ImageView indicatorImageView = (ImageView) myLayout.findViewById(R.id.loading);
		Animation indicatorAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.refresh_button_rotation);
		indicatorAnimation.setDuration(500);// 这个值越大速度越慢
		// Quantises the rotation into 10 steps for a ticking spinner: input 0.37 becomes
		// floor(3.7)/10 = 0.3.
		indicatorAnimation.setInterpolator(new Interpolator() {
			private final int frameCount = 10;
			@Override
			public float getInterpolation(float input) {
				return (float) Math.floor(input * frameCount) / frameCount;
			}
		});
		indicatorImageView.startAnimation(indicatorAnimation);
		play_popup_playing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// playerSeebar is assigned after the popup is shown, and this button lives in that
				// popup, so the toggle acts on the player created for it.
				if (playerSeebar.isPlaying()) {
					playerSeebar.pause();
					play_popup_playing.setBackgroundResource(R.mipmap.poup_play);
				} else {
					playerSeebar.play();
					play_popup_playing.setBackgroundResource(R.mipmap.poup_paues);
				}
			}
		});
		music_progress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		// 最后两个参数:分别是宽度和高度
		popupWindow = new PopupWindow(myLayout,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// Closing the popup stops the player and clears the field. That clearing is what the
		// record button's isPlaying check depends on.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				playerSeebar.stop();
				playerSeebar = null;
			}
		});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.mipmap.poup_back));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// 获取分辨率的density（换向逻辑像素）
		float density = getDisplayDensity();
		// Sizes are in dp and scaled by density: at 2.0 the popup is 600 by 340 pixels.
		popupWindow.setWidth((int) (300 * density));
		popupWindow.setHeight((int) (170 * density));
		// The anchor view only supplies the window token; the popup is centred on the screen.
		popupWindow.showAtLocation(stu_unfinish_mp3_layout, Gravity.CENTER, 0, 0);
		playerSeebar = new Player(music_progress, popupWindow, indicatorImageView,
						play_time_left, play_time_right, indicatorAnimation);
		// The thread keeps its own reference, because a dismissal clears the field.
		final Player player = playerSeebar;
		new Thread(new Runnable() {
			@Override
			public void run() {
				player.playUrl(path);
			}
		}).start();
	}
	/**
	 * Converts the seek bar position to a playback time in ms and seeks only when the drag ends.
	 * For example, a 120000 ms track at progress 25 of max 100 seeks to 30000.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			this.progress = playerSeebar.mediaPlayer.getDuration()
					* progress / seekBar.getMax();
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			playerSeebar.mediaPlayer.seekTo(progress);
		}
	}
	//处理录音出错的消息
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Receives messages posted by the recorder through setHandle. Code -8 shows a
			// permission dialog and resets the screen to idle, and -1 shows only a toast.
			switch (msg.what) {
				case -8:
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
					alertDialog.setTitle("录音权限被禁止,请打开后再录音!!").setIcon(R.mipmap.indicator_input_error);
					alertDialog.setCancelable(false);
					alertDialog.setNegativeButton("取消", new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
					// Resets the controls to their idle state, then stops and drops the recorder
					// and clears the name. The next start press therefore begins a new file.
					stu_unfinish_start.setBackgroundResource(R.mipmap.start_reading_btn);
					stu_unfinish_chronomter.setVisibility(View.INVISIBLE);
					stu_unfinish_chronomter.stop();
					stu_unfinish_chronomter.setBase(SystemClock.elapsedRealtime());
					stu_unfinish_pause.setVisibility(View.INVISIBLE);
					stu_unfinish_mp3_layout.setVisibility(View.INVISIBLE);
					mp3Recorder.stop();
					mp3Recorder=null;
					Mp3name="";
                    break;
                case -1:
                    Toast.makeText(getApplicationContext(), "采样率手机不支持", Toast.LENGTH_SHORT).show();
                    break;
				default:
					break;
			}
		}
	};
	//上传课本练习
	private void upLoad(String filename){
		// Second upload step: reports the server file name, the length in seconds from fileTimeLen
		// and the exercise id.
		String RequestUrl = CommonUtil.getIPUrl(getApplicationContext()) + "/Recording.a?uploadMyRecordInfo";
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("fileName", filename);
		params.addQueryStringParameter("fileLength",fileTimeLen+"");
		params.addQueryStringParameter("id", disposeid);
		HttpUtils httputils=new HttpUtils();
		httputils.send(HttpRequest.HttpMethod.POST, RequestUrl, params,new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(getApplicationContext(),"录音文件上传失败", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Only a completed submission deletes the local file and clears the name.
				// onDestroy, run after finish, then saves nothing; a leftover stored entry is
				// ignored later because its file is gone.
				if (CommonUtil.isDone(responseInfo)) {
					//录音信息已提交, 删除文件
					new File(Environment.getExternalStorageDirectory() + "/audio/" + Mp3name).delete();
					Mp3name="";
					SharedPreferences sharedPreferences = CommonUtil.getSharedPreferences(getApplicationContext());
					// Decrements a stored counter under the KNwork key. With no stored value it
					// starts from 0 and becomes -1.
					int cl = sharedPreferences.getInt(getResources().getString(R.string.shared_key_KNwork), 0);
					cl--;
					sharedPreferences.edit().putInt(getResources().getString(R.string.shared_key_KNwork), cl).commit();
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.network_info_upload_succeed), Toast.LENGTH_LONG).show();
					StuUnfinishActivity.this.finish();
				} else {
					// 未提交: 录音保留, 可以再上传
					onFailure(null, responseInfo.result);
				}
			}
		});
	}
	/**
	 * 根据缓存中的MP3文件长度时间显示以及时间
	 */
	private void showExistMP3(long timeLen,String file_path_tvstr) {
		// Expects Mp3name to be set already. It restores fileTimeLen so a later upload sends the
		// saved length.
		stu_unfinish_mp3_layout.setVisibility(View.VISIBLE);
		fileTimeLen=timeLen;
		stu_unfinish_mp3_name.setText(Mp3name);
		stu_unfinish_mp3time.setText(file_path_tvstr);
	}
	/**
	 * 录音程序中的代码
	 */
	private void recordingCode() {
		// Toggles recording: with no recorder it starts one, otherwise it stops the current one.
		// Any exception is reported through CommonUtil and swallowed.
		try {
			if (mp3Recorder == null) {
				String mp3 = Environment.getExternalStorageDirectory()+ "/audio";
				File fileRawpa = new File(mp3);
				if (!fileRawpa.exists()) {
					fileRawpa.mkdirs();
				}
				// The name is the current time in whole seconds plus ".mp3", so two starts within
				// the same second would share a file name.
				Mp3name = System.currentTimeMillis() / 1000 + ".mp3";
				File fileRaw = new File(mp3 + "/" + Mp3name);
				try {
					fileRaw.createNewFile();
				} catch (Exception e) {
					Mp3name="";
					CommonUtil.sendExceptionToFir(e);
					e.printStackTrace();
					Toast.makeText(getApplicationContext(),"未获得文件访问权限,无法录音",Toast.LENGTH_SHORT).show();
					return;
				}
				//设置可写
				fileRaw.setWritable(true);
				stu_unfinish_pause.setVisibility(View.VISIBLE);
				// Records at 44100 Hz into the new file. The handler is attached before start so
				// that start-up errors reach it.
				mp3Recorder = new MP3Recorder(Environment.getExternalStorageDirectory() + "/audio/" + Mp3name, 44100);
				mp3Recorder.setHandle(handler);
				mp3Recorder.start();
				//显示并启动计时
				stu_unfinish_chronomter.setVisibility(View.VISIBLE);
				// Resetting the base makes the timer count from 00:00 for this recording.
				stu_unfinish_chronomter.setBase(SystemClock.elapsedRealtime());
				stu_unfinish_chronomter.start();
				stu_unfinish_start.setBackgroundResource(R.mipmap.stop_reading_btn);
			} else {
				stu_unfinish_pause.setVisibility(View.INVISIBLE);
				stu_unfinish_start.setBackgroundResource(R.mipmap.start_reading_btn);
				stu_unfinish_chronomter.setVisibility(View.INVISIBLE);
				// The chronometer is stopped before its text is read, and the base is reset only
				// after the text is split.
				stu_unfinish_chronomter.stop();
				mp3Recorder.stop();
				mp3Recorder=null;
				String[] split = stu_unfinish_chronomter.getText().toString().split(":");
				stu_unfinish_chronomter.setBase(SystemClock.elapsedRealtime());
				//重置颜色
				stu_unfinish_chronomter.setTextColor(Color.parseColor("#0066FF"));
				stu_unfinish_pause.setBackgroundResource(R.mipmap.record_pause);
				long mins = Long.valueOf(split[0]);
				long seconds = Long.valueOf(split[1]);
				// Recordings of 2 s or less are dropped: "00:02" is rejected, while "00:03" is
				// kept with length 3 and label 0'3".
				if (mins == 0 && seconds <= 2) {
					stu_unfinish_mp3_layout.setVisibility(View.INVISIBLE);
					Mp3name="";
					Toast.makeText(getApplicationContext(),"录音时间太短，请大于2秒", Toast.LENGTH_SHORT).show();
				} else {
					stu_unfinish_mp3_layout.setVisibility(View.VISIBLE);
					fileTimeLen=mins*60+seconds;
					stu_unfinish_mp3_name.setText(Mp3name);
					stu_unfinish_mp3time.setText(mins + "'" + seconds + "\"");
				}
			}
		} catch (Exception e) {
			CommonUtil.sendExceptionToFir(e);
			e.printStackTrace();
		}
	}
	/**
	 * 获取分辨率的density（换向逻辑像素）
	 */
	public float getDisplayDensity() {
		// Returns the logical density factor used to turn dp sizes into pixels, for example 1.5 or
		// 2.0.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.density;
	}
}
