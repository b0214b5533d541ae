/*
 * Wraps a MediaPlayer that plays a URL inside a popup and keeps the popup's seek bar, time labels
 * and loading indicator current. The constructor creates the player and starts a timer that fires
 * every 900 ms; while audio plays and the bar is not held, it sends a message to the handler,
 * which redraws progress and times. playUrl prepares a source and onPrepared starts it. A load
 * failure, or completion near the end, dismisses the popup. stop releases the player under the
 * same lock the timer task takes.
 */
package com.briverix.readinghelperstu.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class Player implements OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener {

	// 播放器
	public MediaPlayer mediaPlayer;
	private SeekBar seekBar;
	private PopupWindow popWin;
	private ImageView indicatorImageView;
	private TextView play_time_left;// 播放时间
	private TextView play_time_right;
	private Animation indicatorAnimation;
	
	/**
	 * A cancelled Timer cannot be scheduled again, so after stop or a late completion this Player
	 * no longer updates its views.
	 */
	private Timer mTimer = new Timer();
	private String currentTime = "";

	public Player(SeekBar seekBar, PopupWindow popWin, ImageView indicatorImageView,TextView play_time_left ,TextView play_time_right,Animation indicatorAnimation) {
		this.seekBar = seekBar;
		this.popWin = popWin;
		this.indicatorImageView = indicatorImageView;
		this.play_time_left = play_time_left;// 播放时间
		this.play_time_right = play_time_right;
		this.indicatorAnimation = indicatorAnimation;
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnCompletionListener(this);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// timerTask and handler are field initializers, so they already exist here even though
		// they are declared below. The first run is immediate and later runs follow every 900 ms.
		mTimer.schedule(timerTask, 0, 900);
	}

	// 通过定时器和Handler来更新进度条
	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			// 与stop()互斥, 不会用到已释放的播放器
			synchronized (Player.this) {
				if (mediaPlayer == null)
					return;
				// Skipping updates while the bar is pressed keeps the timer from overwriting a
				// position the user is dragging.
				if (mediaPlayer.isPlaying() && !seekBar.isPressed()) {
					handler.sendEmptyMessage(0);
				}
			}
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs Player. Player
	 * must therefore be built on a looper thread, and the label updates run there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mediaPlayer == null)
				return;
			int position = mediaPlayer.getCurrentPosition();
			int duration = mediaPlayer.getDuration();
			if (duration > 0) {

				// Scales milliseconds to the bar: with a max of 100, position 45000 of duration
				// 90000 gives 50.
				seekBar.setProgress(seekBar.getMax() * position / duration);

				// 设置播放时间
				currentTime = getTimeFromInt(duration/1000);
				play_time_left.setText(getTimeFromInt(position/1000));
				play_time_right.setText(currentTime);
			}
		}
	};
	
	/** 播放 */
	public void play() {
		mediaPlayer.start();
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public void playUrl(String videoUrl) {
		MediaPlayer player = mediaPlayer;
		// 弹窗已关闭, 播放器已停止
		if (player == null)
			return;
		try {
			// reset returns the player to its idle state, so a new source can be set whatever the
			// previous playback state was.
			player.reset();
			player.setDataSource(videoUrl);
			// prepare blocks the calling thread until the source is ready; playback itself starts
			// in onPrepared.
			player.prepare();// 缓冲
			return;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 无法播放: 关闭弹窗, 不再等待
		handler.post(new Runnable() {
			@Override
			public void run() {
				popWin.dismiss();
			}
		});
	}

	/**
	 * Converts seconds to m:ss with unpadded minutes: 65 gives "1:05" and 600 gives "10:00".
	 */
	public String getTimeFromInt(int time) {
		int fen = time / 60;
		int miao = time % 60;
		String fen1 = fen + "";
		String miao1 = "";
		if (miao < 10) {
			miao1 = "0" + miao;
		} else {
			miao1 = miao + "";
		}
		return fen1 + ":" + miao1;
	}

	/** 暂停 */
	public void pause() {
		mediaPlayer.pause();
	}

	/** 停止 */
	public synchronized void stop() {
		// The null check makes a second stop do nothing. Holding the object's lock means the timer
		// task never sees a released player.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mTimer.cancel();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	 
	@Override
	public void onPrepared(MediaPlayer mp) {
		indicatorImageView.setVisibility(View.INVISIBLE);
		indicatorImageView.clearAnimation();
		mp.start();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		int duration = mp.getDuration();
		// The popup closes only if playback reached 93 on the bar's scale: with a max of 100, 93 s
		// of 100 s gives 93 and closes, while a completion at 50 s leaves it open.
		if (duration > 0 && seekBar.getMax() * mp.getCurrentPosition() / duration >= 93) {
			mTimer.cancel();
			popWin.dismiss();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		seekBar.setSecondaryProgress(percent);
		int pro = seekBar.getProgress();
		// The spinner shows when the playhead is ahead of the buffered percent, for example
		// progress 60 and buffered 40. Progress 100 always hides it. The comparison treats the
		// bar's progress and the percent as one 0 to 100 scale.
		if (pro > percent && pro < 100) {
			indicatorImageView.setVisibility(View.VISIBLE);
			indicatorImageView.startAnimation(indicatorAnimation);
		}else {
			indicatorImageView.setVisibility(View.INVISIBLE);
			indicatorImageView.clearAnimation();
		}

	}
}
