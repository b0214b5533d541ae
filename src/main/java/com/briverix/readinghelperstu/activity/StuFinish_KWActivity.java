/*
 * Shows the details of one extension-practice assignment and the classmates' recordings for it,
 * loaded from the server with the ids passed in the starting Intent. requestData fills dataList
 * and the list adapter, then initData writes the description and deploy time into the header. The
 * adapter reports taps inside a row through onClickItem, which either opens playItem's popup,
 * where a Player streams the recording on a background thread, or sends a like with an optimistic
 * local update. A long press on the user's own recording offers deletion through deleteWork.
 * playerSeebar is non-null only while a popup is open, because the popup's dismiss listener clears
 * it.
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
import android.view.ViewGroup;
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
import com.briverix.readinghelperstu.adapter.KW_finish_school_item;
import com.briverix.readinghelperstu.bean.Student;
import com.briverix.readinghelperstu.config.CommonUtil;
import com.briverix.readinghelperstu.config.IListViewItemClick;
import com.briverix.readinghelperstu.utils.Player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StuFinish_KWActivity extends Activity implements OnClickListener,OnItemClickListener, OnItemLongClickListener,IListViewItemClick {

	private TextView stu_shuoming_con;
	private TextView stu_buzhi_time;
	/**
	 * Header text from the last successful load; initData reads both, so they stay null until a
	 * load succeeds.
	 */
	private String deploytime;
	private String worksm;

	private ImageView fh_arrow_img;
	private ListView stu_finish_list;
	/**
	 * Created on the first successful load and later cleared and refilled in place, so the adapter
	 * bound to it sees new rows; onClickItem indexes it by row position.
	 */
	private List<Student> dataList;
	private Context context;
	private KW_finish_school_item kw_finish_school_item;
	/**
	 * Set in playItem and set to null by the popup's dismiss listener; the play button,
	 * SeekBarChangeEvent and onDestroy all read this field rather than a captured copy.
	 */
	private Player playerSeebar;
	private PopupWindow popupWindow;
	private String voiceCon;

	private TextView stu_title_tv;
	private TextView stu_finish_title1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stu_finish__kw);

		CommonUtil.setImmerseLayout(this);// 修改状态栏颜色
		initView();
		String disposeid = getIntent().getStringExtra("disposeid");
		String workid = getIntent().getStringExtra("workid");
		requestData(disposeid,workid);
	}
	
	/**
	 * 获取控件id
	 */
	private void initView() {
		context = this;
		stu_shuoming_con = (TextView) findViewById(R.id.stu_shuoming_con);
		stu_buzhi_time = (TextView) findViewById(R.id.stu_buzhi_time);

		fh_arrow_img = (ImageView) findViewById(R.id.fh_arrow_img);
		fh_arrow_img.setOnClickListener(this);

		stu_finish_list = (ListView) findViewById(R.id.stu_finish_list);
		stu_finish_list.setOnItemClickListener(this);
		stu_finish_list.setOnItemLongClickListener(this);

		stu_title_tv = (TextView) findViewById(R.id.stu_title_tv);
		stu_finish_title1 = (TextView) findViewById(R.id.stu_finish_title1);
	}
   
	/*****************************************方法区***********************************************/
	
	/**
	 * 删除录音
	 * @param id
	 * @param student 
	 */
	private void deleteWork(String id, final Student student){
		// The delete request builds its URL from CommonUtil.getIPUrl, while requestData uses the
		// app_url string resource.
		String requestUrl = CommonUtil.getIPUrl(getApplicationContext()) + "/Recording.a?deleteMyRecordInfo";
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("id", id);
		HttpUtils httputils = new HttpUtils();
		httputils.send(HttpMethod.POST, requestUrl, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				if (200 == response.statusCode) {
					try {
						JSONObject json = new JSONObject(response.result);
						String code = json.getString("code");
						// "01" is the success code here, as in requestData; the recording is only
						// cleared locally after the server accepts it.
						if ("01".equals(code)) {
							Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
							//修改sharedPreferences中的个数
							SharedPreferences sharedPreferences = CommonUtil.getSharedPreferences(getApplicationContext());
							// Reads the stored extension-work count (0 if absent) and writes it
							// back one higher, so 2 becomes 3; commit writes synchronously, and
							// StuMainActivity shows this value as its badge in onResume.
							int cl = sharedPreferences.getInt(getResources().getString(R.string.shared_key_KWwork), 0);
							sharedPreferences.edit().putInt(getResources().getString(R.string.shared_key_KWwork), ++cl).commit();
							// Clearing the url rather than removing the student keeps the row in
							// the list; notifyDataSetChanged then redraws it from the changed
							// model.
							student.setUrl("");
							kw_finish_school_item.notifyDataSetChanged();
						}else{
							// Any other code is looked up as a string resource named "c" followed
							// by the code, so code "03" looks up c03.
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


	/**************************************请求数据方法************************************************/
	private void requestData(String disposeid,String workid){

		final ProgressDialog programDialog = new ProgressDialog(StuFinish_KWActivity.this);
		programDialog.setMessage("正在加载数据……");
		programDialog.setCanceledOnTouchOutside(false);
		// Back can close the dialog. Code dismisses it on every answer and on failure.
		programDialog.setCancelable(true);
		programDialog.show();

		String url = getResources().getString(R.string.app_url)+"/WorkAction.a?workDetail";
		RequestParams params = new RequestParams();
		// The current user's id comes from shared preferences, with an empty string when none is
		// stored.
		params.addQueryStringParameter("id", CommonUtil.getSharedPreferences(getApplicationContext()).getString(getResources().getString(R.string.shared_key_id), ""));
		params.addQueryStringParameter("workid", workid);
		params.addQueryStringParameter("disposeid", disposeid);
		params.addQueryStringParameter("unionMates", "1");
		HttpUtils http = new HttpUtils();
		http.send(HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				programDialog.dismiss();
				Toast.makeText(getApplicationContext(), "请求列表失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				programDialog.dismiss();
				if(200==responseInfo.statusCode){
					try {
						JSONObject jsonO = new JSONObject(responseInfo.result);
						if("01".equals(jsonO.getString("code"))){
							JSONObject jsonObject = jsonO.getJSONObject("content");
							deploytime = jsonObject.getString("deploytime");
							worksm = jsonObject.getString("work");
							JSONArray jsonStu = jsonObject.getJSONArray("students");
							int jstu = jsonStu.length();
							// Reusing the same list keeps the adapter created on the first load
							// bound to the data, so later loads only need notifyDataSetChanged.
							if(dataList==null){
								dataList = new ArrayList<Student>();
							}else{
								dataList.clear();
							}
							// Each field is read with getString, so a student missing any key
							// throws and jumps to the catch, leaving the list holding only the
							// earlier students and the adapter not yet told of them.
							for (int i = 0; i < jstu; i++) {
								JSONObject jsonStudent = jsonStu.getJSONObject(i);
								Student student = new Student();
								student.setId(jsonStudent.getString("id"));//id
								student.setName(jsonStudent.getString("name"));//学生
								student.setUrl(jsonStudent.getString("url"));//url
								student.setUp(jsonStudent.getString("up"));// 个数
								student.setFileLength(jsonStudent.getString("fileLength"));// 文件长度
								student.setFlag(jsonStudent.getString("flag"));// 是否点过赞
								student.setPersonId(jsonStudent.getString("personId"));// 学生id
								dataList.add(student);
							}
							if(kw_finish_school_item==null){
								// The activity is passed as the first argument; it implements
								// IListViewItemClick, whose onClickItem handles taps inside a row.
								kw_finish_school_item = new KW_finish_school_item(StuFinish_KWActivity.this,context, dataList);
								stu_finish_list.setAdapter(kw_finish_school_item);
							}else{
								kw_finish_school_item.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						programDialog.dismiss();
						Toast.makeText(getApplicationContext(), "json解析失败", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					// Runs after every 200 answer, including non-"01" codes and parse failures, so
					// the header shows whatever the fields hold at that point.
					initData();
				}
			}

		});

	}
	
	/**
	 * 回显页面数据
	 */
	private void initData() {
		stu_title_tv.setText("拓展练习");
		stu_shuoming_con.setText(worksm);
		stu_buzhi_time.setText(deploytime);
	}

	/**
	 * 展示播放录音的popup
	 */
	private void playItem(String path) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.play_online_popup, null);
		SeekBar music_progress = (SeekBar) layout.findViewById(R.id.music_progress);
		final Button play_popup_playing = (Button) layout.findViewById(R.id.play_popup_playing);
		TextView play_time_left = (TextView) layout.findViewById(R.id.play_time_left);
		TextView play_time_right = (TextView) layout.findViewById(R.id.play_time_right);
		final ImageView indicatorImageView = (ImageView) layout.findViewById(R.id.loading);

		Animation indicatorAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.refresh_button_rotation);
		indicatorAnimation.setDuration(500);
		// Steps the rotation into ten discrete frames instead of a smooth turn: input 0.37 gives
		// floor(3.7)/10 = 0.3, so over 500 ms the image jumps about every 50 ms.
		indicatorAnimation.setInterpolator(new Interpolator() {
			private final int frameCount = 10;
			@Override
			public float getInterpolation(float input) {
				return (float) Math.floor(input * frameCount) / frameCount;
			}
		});
		indicatorImageView.startAnimation(indicatorAnimation);

		play_popup_playing.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads playerSeebar at click time; the popup is focusable and dismisses on
				// outside touches, so the button is only reachable while the field is set.
				if (playerSeebar.isPlaying()) {
					playerSeebar.pause();
					play_popup_playing.setBackgroundResource(R.mipmap.poup_play);
				} else {
					playerSeebar.play();
					play_popup_playing.setBackgroundResource(R.mipmap.poup_paues);
				}
			}
		});

		// The seek listener turns bar positions into milliseconds and seeks only when the user
		// releases the bar.
		music_progress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		// The size given here is replaced by the density-based one set below.
		popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				playerSeebar.stop();
				playerSeebar = null;
			}
		});
		// 点击其他地方消失
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.poup_back));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		float density = getDisplayDensity();
		// Converts 300 by 170 density-independent units to pixels, so on a density of 2.0 the
		// popup is 600 by 340 pixels.
		popupWindow.setWidth((int) (300 * density));
		popupWindow.setHeight((int) (170 * density));

		// 设置popuwindow显示位置
		popupWindow.showAtLocation(stu_finish_title1, Gravity.CENTER, 0, 0);
		// The Player is given the seek bar, popup, loading indicator, time labels and animation,
		// so it drives the whole popup UI while playing.
		playerSeebar = new Player(music_progress, popupWindow, indicatorImageView, play_time_left, play_time_right,
				indicatorAnimation);
		// The thread keeps its own reference, because a dismissal clears the field.
		final Player player = playerSeebar;
		// 开始播放网络录音
		new Thread(new Runnable() {

			@Override
			public void run() {
				player.playUrl(path);
			}
		}).start();
	}
	
	/**
	 * 得到设备的密度
	 */
	public float getDisplayDensity() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.density;
	}

	@Override
	protected void onDestroy() {
		// A popup still open is dismissed, which stops and releases its player, playing or paused;
		// a dismissed popup has already set the field to null.
		if (playerSeebar != null) {
			popupWindow.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fh_arrow_img:// 返回
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 列表点击事件
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the row from the adapter, which holds the same dataList instance.
		Student item = (Student)parent.getAdapter().getItem(position);
		String did = item.getId();
		// Ids that are null or "0" open nothing; any other id is sent as disposeid to the praise
		// members screen.
		if(did!=null&&!"0".equals(did)){
			Intent intent = new Intent(context,PraiseMembersListActivity.class);
			intent.putExtra("disposeid", did);
			startActivity(intent);
		}
	}

	/**
	 * 条目长按事件
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Student student = (Student)parent.getAdapter().getItem(position);
		String pid = student.getPersonId();//被长按条目学生id
		final String wid = student.getId();//学生作品id
		// Only a row whose personId equals the stored user id gets the delete dialog; other rows
		// ignore the long press.
		String mid = CommonUtil.getSharedPreferences(getApplicationContext()).getString(getResources().getString(R.string.shared_key_id), "");//当前人的id
		if(mid.equals(pid)){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("操作");
			builder.setMessage("是否删除录音");
			// 添加选择按钮并注册监听
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// 删除该条目
					dialogInterface.dismiss();
					deleteWork(wid,student);
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// 不做任何处理
					dialogInterface.dismiss();
				}
			});
			builder.show();
		}
		// Always returns true, consuming the long press so onItemClick does not also fire for it.
		return true;
	}
	
	/**
	 * 条目内件被 点击事件
	 * @param position 条目位置
	 * @param item 条目对象
	 * @param which 被点击控件的id*/
	@Override
	public void onClickItem(int position, View item, int which) {
		// which is the id of the tapped view inside the row; both play views build the same URL
		// from the play base address plus the row's url.
		switch (which) {
		case R.id.kw_finish_item_playtime:
			String pa1 = CommonUtil.getIPUrlforPlay(getApplicationContext())+dataList.get(position).getUrl();
			playItem(pa1);
			break;
		case R.id.kw_finish_item_play:
			String pa = CommonUtil.getIPUrlforPlay(getApplicationContext())+dataList.get(position).getUrl();
			playItem(pa);
			break;
		case R.id.kw_finish_item_praise:
			Student student = dataList.get(position);
			// Like count and flag change locally before the request is sent, and go back when the
			// request fails or the server does not take it. The count must parse as an integer.
			if (student.getFlag().equals("0")) {//未点过赞
				((TextView)item.getTag()).setText((Integer.parseInt(student.getUp()) + 1)+"");
				// The count is parsed again and stored, so an up of "4" shows 5 and is saved as
				// "5", matching the text set just above.
				student.setUp(""+(Integer.parseInt(student.getUp()) + 1));
				((ImageView) item).setImageResource(R.mipmap.good_2);
				student.setFlag("1");
				// The like is sent against the recording's id as disposeid, together with the
				// current user's id.
				String disposeid = student.getId();
				String url = CommonUtil.getIPUrl(getApplicationContext()) + "/WorkAction.a?doPraise";
				RequestParams params = new RequestParams();
				params.addQueryStringParameter("id", CommonUtil.getSharedPreferences(getApplicationContext()).getString(getResources().getString(R.string.shared_key_id), ""));//id
				params.addQueryStringParameter("disposeid", disposeid);
				HttpUtils http = new HttpUtils();
				http.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(getApplicationContext(), "点赞失败", Toast.LENGTH_SHORT).show();
						// Undoes the optimistic update, so "5" goes back to "4" and the flag back
						// to "0"; notifyDataSetChanged asks the adapter to redraw the rows from
						// these restored values.
						student.setUp(""+(Integer.parseInt(student.getUp()) - 1));
						student.setFlag("0");
						kw_finish_school_item.notifyDataSetChanged();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (CommonUtil.isDone(responseInfo)) {
							Toast.makeText(getApplicationContext(), "点赞成功", Toast.LENGTH_SHORT).show();
						} else {
							// A reply that CommonUtil.isDone rejects reuses onFailure with a null
							// error, so the failure toast and rollback run in one place.
							onFailure(null, responseInfo.result);
						}
					}
				});
			} else {
				Toast.makeText(getApplicationContext(), "你已经点过赞了", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Maps seek bar positions to playback time for the player held in playerSeebar.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener{
		int progress;
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress_, boolean fromUser)   
		{
			// Scales the bar position to milliseconds: position 50 of max 100 on a 120000 ms
			// recording gives 60000.
			this.progress = progress_ * playerSeebar.mediaPlayer.getDuration() / seekBar.getMax();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)   
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)   
		{
			// Seeking happens only when the drag ends, using the last position computed in
			// onProgressChanged.
			playerSeebar.mediaPlayer.seekTo(progress);
		}
	}
}
