/*
 * Shows one exercise with its example recording and a list of students' recordings, and lets the
 * user play, praise or delete them. onCreate binds the views and calls requestData with the
 * disposeid and workid extras. The POST callback fills the example row, refills dataList, and
 * either creates the list adapter or refreshes it; initData then copies the stored text into the
 * header views. playItem opens a popup and starts a Player on a background thread; dismissing the
 * popup stops the player and nulls playerSeebar, which onDestroy checks. The praise and delete
 * callbacks change the same Student objects held in dataList and then refresh the adapter.
 */
package com.briverix.readinghelperstu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.adapter.KN_finish_school_item;
import com.briverix.readinghelperstu.bean.Student;
import com.briverix.readinghelperstu.config.CommonUtil;
import com.briverix.readinghelperstu.config.IListViewItemClick;
import com.briverix.readinghelperstu.utils.Player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 优秀录音页面
 * 
 */
public class StuFinishActivity extends Activity implements OnClickListener, OnItemClickListener, OnItemLongClickListener, IListViewItemClick {

	/**
	 * Posts the delete request for one recording. On code "01" it adds one to the int stored under
	 * shared_key_KNwork, starting from 0 when the key is absent. It then sets the student's url to
	 * "" and refreshes the adapter. The Student itself stays in dataList.
	 */
	private void deleteWork(String id, final Student student) {
		String RequestUrl = CommonUtil.getIPUrl(getApplicationContext())
				+ "/Recording.a?deleteMyRecordInfo";
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("id", id);
		HttpUtils httputils = new HttpUtils();
		httputils.send(HttpMethod.POST, RequestUrl, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A non-200 status ends here with no toast and no change.
						if (200 == responseInfo.statusCode) {
							try {
								JSONObject jsonO = new JSONObject(responseInfo.result);
								String code = jsonO.getString("code");
								if ("01".equals(code)) {
									Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
									SharedPreferences sharedPreferences = CommonUtil.getSharedPreferences(getApplicationContext());
									int cl = sharedPreferences.getInt(getResources().getString(R.string.shared_key_KNwork), 0);
									cl++;
									sharedPreferences.edit().putInt(getResources().getString(R.string.shared_key_KNwork), cl).commit();//计数加一
									student.setUrl("");
									kn_finish_school_item.notifyDataSetChanged();
								} else {
									// Any other code is shown through the string resource named
									// "c" plus the code; for example, code "03" looks up
									// R.string.c03.
									Toast.makeText(getApplicationContext(), getResources().getIdentifier("c"+code, "string", getPackageName()), Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(), "解析失败", Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * Loads the exercise detail. The dialog can be cancelled with the back key but not by touching
	 * outside it, and both callbacks dismiss it. The id parameter is the stored user id, or ""
	 * when none is stored.
	 */
	private void requestData(String disposeid, String workid) {
		final ProgressDialog programDialog = new ProgressDialog(this);
		programDialog.setMessage("正在加载数据……");
		programDialog.setCanceledOnTouchOutside(false);
		programDialog.setCancelable(true);
		programDialog.show();
		String url = getResources().getString(R.string.app_url) + "/WorkAction.a?workDetail";
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("id", CommonUtil.getSharedPreferences(getApplicationContext()).getString(getResources().getString(R.string.shared_key_id), ""));
		params.addQueryStringParameter("workid", workid);
		params.addQueryStringParameter("disposeid", disposeid);
		params.addQueryStringParameter("unionMates", "1");
		HttpUtils http = new HttpUtils();
		http.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				exception.printStackTrace();
				programDialog.dismiss();
				Toast.makeText(getApplicationContext(), "请求列表失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				programDialog.dismiss();
				if (200 == responseInfo.statusCode) {
					try {
						JSONObject jsonO = new JSONObject(responseInfo.result);
						String code = jsonO.getString("code");
						if ("01".equals(code)) {
							// Only code "01" changes the page; for any other code the views and
							// list keep their old state, yet initData still runs below.
							JSONObject jsonObject = jsonO.getJSONObject("content");
							deploytime = jsonObject.getString("deploytime");
							worksm = jsonObject.getString("work");
							JSONArray jsonArr = jsonObject.getJSONArray("examples");//范音
							JSONArray jsonStu = jsonObject.getJSONArray("students");//优秀录音
							int exampleCount = jsonArr.length();
							// Only the first example is used. When its url is empty, both the play
							// icon and the duration are hidden.
							if (exampleCount > 0) {
								JSONObject jsonObject2 = jsonArr.getJSONObject(0);
								voiceCon = jsonObject2.getString("decs");
								long time = jsonObject2.getLong("fileLength");
								if (!"".equals(jsonObject2.getString("url"))) {
									// For example, a fileLength of 135 is shown as 2'15". The same
									// play url goes in the tag of both views, so onClick can start
									// playback from either one.
									stu_fanyin_time.setText(time / 60 + "'" + time % 60 + "\"");
									stu_fanyin_time.setTag(CommonUtil.getIPUrlforPlay(getApplicationContext()) + jsonObject2.getString("url"));
									stu_fanyin_btn.setVisibility(View.VISIBLE);
									stu_fanyin_btn.setTag(CommonUtil.getIPUrlforPlay(getApplicationContext()) + jsonObject2.getString("url"));
								} else {
									stu_fanyin_btn.setVisibility(View.INVISIBLE);
									stu_fanyin_time.setVisibility(View.INVISIBLE);
								}
							} else {
								stu_fanyin_btn.setVisibility(View.INVISIBLE);
								stu_fanyin_time.setVisibility(View.INVISIBLE);
							}

							int jstu = jsonStu.length();
							// Clearing the list instead of replacing it keeps dataList the same
							// list object that was given to the adapter when it was built.
							if (dataList == null) {
								dataList = new ArrayList<Student>();
							} else {
								dataList.clear();
							}
							for (int i = 0; i < jstu; i++) {
								JSONObject jsonStudent = jsonStu.getJSONObject(i);
								Student student = new Student();
								// Each of these keys is read with getString, which throws when the
								// key is missing. The catch below then reports a parse failure,
								// and dataList keeps only the rows added before that point.
								student.setId(jsonStudent.getString("id"));
								student.setName(jsonStudent.getString("name"));
								student.setUrl(jsonStudent.getString("url"));
								student.setUp(jsonStudent.getString("up"));
								student.setFileLength(jsonStudent.getString("fileLength"));
								student.setFlag(jsonStudent.getString("flag"));
								student.setPersonId(jsonStudent.getString("personId"));
								dataList.add(student);
							}
							// The adapter is built on the first successful load; later loads only
							// notify it of the refilled list.
							if (kn_finish_school_item == null) {
								kn_finish_school_item = new KN_finish_school_item(StuFinishActivity.this, context, dataList);
								stu_finish_list.setAdapter(kn_finish_school_item);
							} else {
								kn_finish_school_item.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						programDialog.dismiss();
						Toast.makeText(getApplicationContext(), "json解析失败", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					// Runs after every 200 response, whatever the code or parse result. The title
					// is therefore always set, and the other fields show whatever worksm, voiceCon
					// and deploytime last held.
					initData();
				}
			}
		});
	}

	/**
	 * Reads only the fields that requestData's callback assigns, so it is useful only after that
	 * callback has run.
	 */
	private void initData() {
		stu_title_tv.setText("课本练习");
		stu_shuoming_con.setText(worksm);
		stu_fanyin_con.setText(voiceCon);
		stu_buzhi_time.setText(deploytime);

	}

	/**
	 * Stays null until the first successful load. The praise and delete callbacks refresh it after
	 * they change a Student.
	 */
	private KN_finish_school_item kn_finish_school_item;
	private TextView stu_shuoming_con;//课件内容说明
	private TextView stu_fanyin_con;//范音说明
	private TextView stu_buzhi_time;//布置时间
	private TextView stu_fanyin_btn;//播放范音图标按钮
	private TextView stu_fanyin_time;//音频文件播放时长
	private TextView stu_title_tv;//页面标题
	private ImageView fh_arrow_img;//返回按钮
	private ListView stu_finish_list;
	/**
	 * Set to this activity in initView; used for the dialog builder, intents and the adapter.
	 */
	private Context context;
	/**
	 * Holds the rows of the latest load. The adapter, onClickItem and both network callbacks work
	 * on these same Student objects.
	 */
	private List<Student> dataList;
	/**
	 * Header text from the last successful load, written into the views by initData.
	 */
	private String worksm, voiceCon, deploytime;
	/**
	 * In the code here it serves only as the anchor view for the playback popup.
	 */
	private TextView stu_finish_title1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stu_finish);
		CommonUtil.setImmerseLayout(this);
		initView();
		String disposeid = getIntent().getStringExtra("disposeid");
		String workid = getIntent().getStringExtra("workid");
		requestData(disposeid, workid);
	}

	private void initView() {
		context = this;
		stu_shuoming_con = (TextView) findViewById(R.id.stu_shuoming_con);
		stu_fanyin_con = (TextView) findViewById(R.id.stu_fanyin_con);
		stu_buzhi_time = (TextView) findViewById(R.id.stu_buzhi_time);
		stu_fanyin_btn = (TextView) findViewById(R.id.stu_fanyin_btn);
		stu_fanyin_btn.setOnClickListener(this);
		stu_fanyin_time = (TextView) findViewById(R.id.stu_fanyin_time);
		stu_fanyin_time.setOnClickListener(this);
		fh_arrow_img = (ImageView) findViewById(R.id.fh_arrow_img);
		fh_arrow_img.setOnClickListener(this);
		stu_finish_list = (ListView) findViewById(R.id.stu_finish_list);
		stu_finish_list.setOnItemClickListener(this);
		stu_finish_list.setOnItemLongClickListener(this);
		stu_title_tv = (TextView) findViewById(R.id.stu_title_tv);
		stu_finish_title1 = (TextView) findViewById(R.id.stu_finish_title1);
	}

	//=================================================播放控制器
	private Player playerSeebar;
	private PopupWindow popupWindow;

	/**
	 * Turns the seek bar position into a position in the track, but seeks only when the user lets
	 * go. onProgressChanged also fires for progress set from code, and it only stores a value, so
	 * those updates never move playback.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Scales the bar position by the track length. For example, a duration of 200000 with
			// max 100 and progress 25 gives 200000*25/100 = 50000.
			this.progress = playerSeebar.mediaPlayer.getDuration() * progress / seekBar.getMax();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks once per drag, to the last position that onProgressChanged computed.
			playerSeebar.mediaPlayer.seekTo(progress);
		}
	}

	/**
	 * Builds the playback popup and shows it centred on stu_finish_title1. It then creates a
	 * Player bound to the popup's seek bar, time labels and loading indicator, and calls playUrl
	 * off the main thread. Each call replaces popupWindow and playerSeebar.
	 */
	private void playItem(final String path) {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = mLayoutInflater.inflate(R.layout.play_online_popup, null);
		SeekBar music_progress = (SeekBar) layout.findViewById(R.id.music_progress);
		final Button play_popup_playing = (Button) layout.findViewById(R.id.play_popup_playing);
		TextView play_time_left = (TextView) layout.findViewById(R.id.play_time_left);
		TextView play_time_right = (TextView) layout.findViewById(R.id.play_time_right);
		ImageView indicatorImageView = (ImageView) layout.findViewById(R.id.loading);
		Animation indicatorAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.refresh_button_rotation);
		indicatorAnimation.setDuration(500);
		// Makes the rotation move in ten steps instead of smoothly. For example, an input of 0.37
		// maps to floor(3.7)/10 = 0.3, so each 500 ms turn advances in 50 ms jumps.
		indicatorAnimation.setInterpolator(new Interpolator() {
			private final int frameCount = 10;

			public float getInterpolation(float input) {
				return (float) Math.floor(input * frameCount) / frameCount;
			}
		});
		indicatorImageView.startAnimation(indicatorAnimation);
		play_popup_playing.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button shows the play image while paused and the pause image while playing.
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

		popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// Runs on every dismissal, whether from an outside touch, the back key or the call in
		// onDestroy, so the player never outlives its popup.
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				playerSeebar.stop();
				playerSeebar = null;
			}
		});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.poup_back));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// 300 and 170 are in dp; at a density of 2.0 the popup is 600×340 pixels.
		float density = getDisplayDensity();
		popupWindow.setWidth((int) (300 * density));
		popupWindow.setHeight((int) (170 * density));
		popupWindow.showAtLocation(stu_finish_title1, Gravity.CENTER, 0, 0);
		// The thread keeps its own reference, because a dismissal clears this field.
		playerSeebar = new Player(music_progress, popupWindow, indicatorImageView, play_time_left, play_time_right, indicatorAnimation);
		final Player player = playerSeebar;
		new Thread(new Runnable() {
			@Override
			public void run() {
				player.playUrl(path);
			}
		}).start();
	}

	/**
	 * Returns the dp-to-pixel factor of the default display; for example, 1.5 on a 240 dpi screen.
	 */
	public float getDisplayDensity() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.density;
	}

	@Override
	protected void onDestroy() {
		// The player is null when no popup is open or after one has been dismissed. Dismissing the
		// open popup stops and releases its player, playing or paused.
		if (playerSeebar != null) {
			popupWindow.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.stu_fanyin_btn://范音播放按钮
				// The concatenation gives "null" when no tag is set, which is why the tag is also
				// checked for null. requestData sets the tag only when the example has a url.
				String pa = "" + v.getTag();
				if (v.getTag() != null && !"".equals(pa)) {
					playItem(pa);
				}
				break;
			case R.id.stu_fanyin_time://范音文件时长，点击也可播放
				String pa1 = "" + v.getTag();
				if (v.getTag() != null && !"".equals(pa1)) {
					playItem(pa1);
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// An id of null or "0" opens nothing. Any other id is passed on to
		// PraiseMembersListActivity as disposeid.
		String did = ((Student) parent.getAdapter().getItem(position)).getId();
		if (did != null && !"0".equals(did)) {
			Intent intent = new Intent(context, PraiseMembersListActivity.class);
			intent.putExtra("disposeid", did);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Student student = (Student) parent.getAdapter().getItem(position);
		String pid = student.getPersonId();
		final String wid = student.getId();
		String lid = CommonUtil.getSharedPreferences(getApplicationContext()).getString(getResources().getString(R.string.shared_key_id), "");
		// When no user id is stored, lid is "" and matches only a row whose personId is also "".
		if (lid.equals(pid)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("操作");
			builder.setMessage("是否删除录音");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					deleteWork(wid, student);
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			builder.show();
		}
		return true;
	}

	@Override
	public void onClickItem(int position, View item, int which) {
		switch (which) {
			case R.id.kn_finish_item_playtime://作用与下面的播放键相同
				String pa1 = CommonUtil.getIPUrlforPlay(getApplicationContext()) + dataList.get(position).getUrl();
				playItem(pa1);
				break;
			case R.id.kn_finish_item_play:
				String pa = CommonUtil.getIPUrlforPlay(getApplicationContext()) + dataList.get(position).getUrl();
				playItem(pa);
				break;
			case R.id.kn_finish_item_praise:
				Student student = dataList.get(position);
				// Any flag other than "0" refuses the tap, so a user can praise each row only
				// once.
				if (!student.getFlag().equals("0")) {
					Toast.makeText(getApplicationContext(), "你已经点过赞了", Toast.LENGTH_SHORT).show();
					return;
				}
				((TextView) item.getTag()).setText("" + (Integer.parseInt(student.getUp()) + 1));
				student.setUp("" + (Integer.parseInt(student.getUp()) + 1));
				((ImageView) item).setImageResource(R.mipmap.good_2);//点过之后切换点赞图标并设置text数值
				// The flag is set locally right away, so a quick second tap is refused while the
				// request runs; a failed or refused request sets the count and flag back.
				student.setFlag("1");
				String disposeid = student.getId();
				String url = CommonUtil.getIPUrl(getApplicationContext()) + "/WorkAction.a?doPraise";
				RequestParams params = new RequestParams();
				params.addQueryStringParameter("id", CommonUtil.getSharedPreferences(getApplicationContext()).getString(getResources().getString(R.string.shared_key_id), ""));
				params.addQueryStringParameter("disposeid", disposeid);
				HttpUtils http = new HttpUtils();
				http.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						Toast.makeText(getApplicationContext(), "点赞失败", Toast.LENGTH_SHORT).show();
						// Undoes the local change: up goes down by one, flag returns to "0", and
						// the adapter redraws from the restored Student.
						student.setUp("" + (Integer.parseInt(student.getUp()) - 1));
						student.setFlag("0");
						kn_finish_school_item.notifyDataSetChanged();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (CommonUtil.isDone(responseInfo)) {
							Toast.makeText(getApplicationContext(), "点赞成功", Toast.LENGTH_SHORT).show();
						} else {
							// A reply that CommonUtil.isDone rejects is treated as a failure with
							// a null exception, which onFailure never reads.
							onFailure(null, responseInfo.result);
						}
					}
				});
				break;
			default:
				break;
		}
	}

}
