/*
 * Shows the classmates' reading works passed in through the launching Intent, and lets the user
 * open a work's praise list, play its audio in a popup, or like it. The row adapter reports clicks
 * to onClickItem with the clicked view's id. Play clicks build a URL and call playItem, which
 * builds the popup, binds a new Player to its widgets and starts it on a worker thread. The
 * popup's button, seek and dismiss listeners all read the shared playerSeebar field, so they act
 * on whichever Player was created last. A like updates the Student and its row at once and is
 * undone if the request fails.
 */
package com.briverix.readinghelperstu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.adapter.KN_unfinish_school_item;
import com.briverix.readinghelperstu.bean.Student;
import com.briverix.readinghelperstu.config.CommonUtil;
import com.briverix.readinghelperstu.config.IListViewItemClick;
import com.briverix.readinghelperstu.utils.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * 同学朗读作品
 *
 */
public class StuSchoolmateReading extends Activity implements
		IListViewItemClick {
	/**
	 * Set in initView, so initView must run before the adapter is constructed in onCreate, or the
	 * adapter would get null.
	 */
	private Context context;
	private ImageView fh_arrow_img;
	private ListView stu_schoolmate_list;

	private KN_unfinish_school_item kn_unfinish_school_item;
	private List<Student> dataList;
	/**
	 * 播放器
	 */
	private Player playerSeebar;
	/**
	 * Kept so onDestroy can dismiss a popup that is still open; it holds only the most recent
	 * popup.
	 */
	private PopupWindow popupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stu_schoolmate_reading);

		CommonUtil.setImmerseLayout(StuSchoolmateReading.this);
		// The extra must be an ArrayList of Student; if it is absent, dataList is null and every
		// later index into it throws.
		dataList = (ArrayList<Student>) getIntent().getSerializableExtra("data");
		initView();
		
		kn_unfinish_school_item = new KN_unfinish_school_item(this, context,
				dataList);
		stu_schoolmate_list.setAdapter(kn_unfinish_school_item);
	}

	/**
	 * @category 初始化布局
	 */
	private void initView() {
		context = StuSchoolmateReading.this;
		fh_arrow_img = (ImageView) findViewById(R.id.fh_arrow_img);
		fh_arrow_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		stu_schoolmate_list = (ListView) findViewById(R.id.stu_schoolmate_list);
		stu_schoolmate_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Student student = (Student) parent.getAdapter().getItem(
						position);
				String did = student.getId();
				// Rows with no id, or the id "0", open nothing.
				if (did != null && !"0".equals(did)) {
					Intent intent = new Intent(context,
							PraiseMembersListActivity.class);
					intent.putExtra("disposeid", did);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 点击播放
	 * 
	 * @param path
	 */
	private void playItem(final String path) {

		// 加载布局文件
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.play_online_popup, null);
		// 获取组件
		final SeekBar music_progress = (SeekBar) layout
				.findViewById(R.id.music_progress);
		final Button play_popup_playing = (Button) layout
				.findViewById(R.id.play_popup_playing);
		final TextView play_time_left = (TextView) layout
				.findViewById(R.id.play_time_left);
		final TextView play_time_right = (TextView) layout
				.findViewById(R.id.play_time_right);
		final ImageView indicatorImageView = (ImageView) layout
				.findViewById(R.id.loading);

		// 加载中的旋转动画
		final Animation indicatorAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.refresh_button_rotation);
		// With the stepped interpolator below, one 500 ms turn advances in ten jumps of 50 ms
		// instead of a smooth spin.
		indicatorAnimation.setDuration(500);
		indicatorAnimation.setInterpolator(new Interpolator() {
			private final int frameCount = 10;

			@Override
			public float getInterpolation(float input) {
				// Quantises progress to tenths: input 0.37 gives floor(3.7)/10 = 0.3, and it stays
				// there until input reaches 0.4.
				return (float) Math.floor(input * frameCount) / frameCount;
			}
		});

		indicatorImageView.startAnimation(indicatorAnimation);
		play_popup_playing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle follows the Player's own state, and the background is switched to
				// show the action the next tap will take.
				if (playerSeebar.isPlaying()) {
					playerSeebar.pause();
					play_popup_playing
							.setBackgroundResource(R.mipmap.poup_play);
				} else {
					playerSeebar.play();
					play_popup_playing
							.setBackgroundResource(R.mipmap.poup_paues);
				}

			}
		});

		music_progress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		popupWindow = new PopupWindow(layout,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// Dismissing the popup, whether by an outside touch or from onDestroy, stops the current
		// Player.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				playerSeebar.stop();
			}
		});

		// 这里设置显示PopuWindow之后在外面点击是否有效。如果为false的话，那么点击PopuWindow外面并不会关闭PopuWindow。
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.mipmap.poup_back));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// 这里要根据手机分辨率动态设置popuwindow宽高
		final float density = getDisplayDensity();

		// Sizes are given in dp and converted to pixels, replacing the MATCH_PARENT/WRAP_CONTENT
		// passed to the constructor; at density 2.0 this gives 600 x 340 px.
		popupWindow.setWidth((int) (300 * density));
		popupWindow.setHeight((int) (170 * density));

		// The back arrow serves only as the anchor giving a window token; the popup is centred on
		// the screen.
		popupWindow.showAtLocation(this.fh_arrow_img, Gravity.CENTER, 0, 0);
		playerSeebar = new Player(music_progress, popupWindow, indicatorImageView, play_time_left, play_time_right, indicatorAnimation);
		// The local copy pins this thread to this Player, even if a later playItem call reassigns
		// the field before run executes.
		final Player player = playerSeebar;

		// playUrl runs off the UI thread; the loading animation started above keeps spinning
		// meanwhile.
		new Thread(new Runnable() {

			@Override
			public void run() {
				player.playUrl(path);
			}
		}).start();

	}

	/* <------------------------------------------- SeekBar & MediaPlayer ---------------------------------------------- */
	/**
	 * 音乐播放监听器
	 * 
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		/**
		 * Holds a position in milliseconds of media time, not in seek-bar units.
		 */
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Scales the bar value to media time: value 50 of max 100 on a 200000 ms track gives
			// 100000. The multiplication comes first so integer division does not round the ratio
			// to zero. fromUser is not checked, so programmatic updates also refresh this value.
			this.progress = progress * playerSeebar.mediaPlayer.getDuration()
					/ seekBar.getMax();

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks only once the thumb is released, using the last value stored by
			// onProgressChanged.
			playerSeebar.mediaPlayer.seekTo(progress);
		}
	}

	@Override
	protected void onDestroy() {
		// 关闭仍打开的播放弹窗, 其关闭监听停止并释放播放器
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Reads the scale factor of the default display, for example 1.5 on an hdpi screen, for the
	 * dp-to-pixel sizes in playItem.
	 */
	public float getDisplayDensity() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.density;
	}

	@Override
	public void onClickItem(int position, final View item, int which) {
		String pa = "";
		// which is the id of the clicked child view inside the row; both play ids lead to the same
		// playback.
		switch (which) {
		case R.id.kn_unfinish_item_playtime:
			pa = CommonUtil.getIPUrlforPlay(getApplicationContext())
					+ dataList.get(position).getUrl();
			playItem(pa);
			break;
		case R.id.kn_unfinish_item_play:
			pa = CommonUtil.getIPUrlforPlay(getApplicationContext())
					+ dataList.get(position).getUrl();
			playItem(pa);
			break;
		case R.id.kn_unfinish_item_praise:
			// Here item is the heart ImageView, and its tag holds the TextView that shows the
			// count.
			final Student student = dataList.get(position);
			String flag = student.getFlag();
			// A flag of "0" means not yet liked. The count and flag change before the request is
			// sent, and go back when it fails or the server does not take it.
			if (flag.equals("0")) {
				((TextView) item.getTag()).setText("" + (Integer.parseInt(student.getUp()) + 1));
				// up is stored as a decimal string, so "12" becomes "13"; a non-numeric value
				// throws NumberFormatException here.
				student.setUp((Integer.parseInt(student.getUp()) + 1) + "");
				((ImageView) item).setImageResource(R.mipmap.good_2);

				student.setFlag("1");

				String disposeid = student.getId();
				String url = CommonUtil.getIPUrl(getApplicationContext())
						+ "/WorkAction.a?doPraise";
				RequestParams params = new RequestParams();
				// The user id comes from shared preferences and is an empty string if none is
				// stored.
				params.addQueryStringParameter("id", CommonUtil
						.getSharedPreferences(getApplicationContext()).getString(
								getResources().getString(R.string.shared_key_id), ""));
				params.addQueryStringParameter("disposeid", disposeid);
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, url, params,
						new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException error,
									String msg) {
								Toast.makeText(getApplicationContext(), "点赞失败", Toast.LENGTH_SHORT).show();
								// Reverts only the Student model; the adapter refresh redraws the
								// row from it.
								student.setUp((Integer.parseInt(student.getUp()) - 1) + "");
								student.setFlag("0");
								kn_unfinish_school_item.notifyDataSetChanged();
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								if (CommonUtil.isDone(responseInfo)) {
									Toast.makeText(getApplicationContext(), "点赞成功", Toast.LENGTH_SHORT).show();
								} else {
									// A reply that isDone rejects goes through the same rollback,
									// with a null error and the body as the message.
									onFailure(null, responseInfo.result);
								}
							}
						});
			} else {
				// Any flag other than "0" is treated as already liked, and no request is sent.
				Toast.makeText(getApplicationContext(), "你已经点过赞了", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
