/*
 * Student home screen: shows the logged-in name and badge counts for in-class and extension work,
 * and opens those lists or the settings screen. Counts are read from shared preferences in
 * onResume, so a count changed on another screen, such as the extension count written after a
 * recording is deleted, shows on return. Both the back key and the back arrow go to one confirm
 * dialog whose positive button brings the launcher forward and ends the process.
 */
package com.briverix.readinghelperstu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.config.CommonUtil;

//学生端首页
public class StuMainActivity extends Activity implements OnClickListener{

	private Context context;
	private ImageView fh_arrow;
	private TextView title_tv;
	
	private TextView reading_kw;// 课外作业
	private TextView reading_kn;// 课内作业
	private TextView reading_kw_num;// 课外作业个数
	private TextView reading_kn_num;// 课内作业个数
	private TextView stu_title_setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stu_main);
		setImmerseLayout();
		init();
	}
	
	private void init() {
		context = StuMainActivity.this;
		fh_arrow = (ImageView) findViewById(R.id.fh_arrow_img);
		fh_arrow.setId(R.id.fh_arrow_img);
		fh_arrow.setOnClickListener(this);
		title_tv = (TextView) findViewById(R.id.stu_title_tv);
		
		reading_kn = (TextView) findViewById(R.id.reading_kn);
		reading_kn.setOnClickListener(this);
		reading_kn_num = (TextView) findViewById(R.id.reading_kn_num);
		reading_kw = (TextView) findViewById(R.id.reading_kw);
		reading_kw.setOnClickListener(this);
		reading_kw_num = (TextView) findViewById(R.id.reading_kw_num);
		stu_title_setting = (TextView) findViewById(R.id.stu_title_setting);
		stu_title_setting.setVisibility(View.VISIBLE);//tv设置可见
		stu_title_setting.setOnClickListener(this);
	}
	
	/**
	 * On API 19 and later, makes the status and navigation bars translucent; earlier versions keep
	 * the default bars.
	 */
	protected void setImmerseLayout() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here rather than in onCreate keeps the badges current each time the screen
		// comes back to the front.
		initData();
	}

	@Override
	public void onBackPressed() {
		// Back never finishes the activity directly; it only opens the exit confirmation.
		exit();
	}

	private void exit() {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle("是否退出程序");
		// Not cancelable, so back or an outside touch cannot close the dialog; the user must pick
		// a button.
		ad.setCancelable(false);
		ad.setNeutralButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The home screen is started before System.exit, so the launcher is brought
				// forward as the process ends.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				System.exit(0);// 退出程序
			}
		});
		ad.show();
	}

	private void initData() {
		SharedPreferences sharedPreferences = CommonUtil.getSharedPreferences(getApplicationContext());
		int knNum = sharedPreferences.getInt(getResources().getString(R.string.shared_key_KNwork), 0);
		int kwNum = sharedPreferences.getInt(getResources().getString(R.string.shared_key_KWwork), 0);
		// A count of 0 or less hides the badge; 3 shows "3".
		if(knNum>0){
			reading_kn_num.setText("" + knNum);
			reading_kn_num.setVisibility(View.VISIBLE);
		}else{
			reading_kn_num.setVisibility(View.GONE);
		}
		if(kwNum>0){
			reading_kw_num.setText(""+kwNum);
			reading_kw_num.setVisibility(View.VISIBLE);
		}else{
			reading_kw_num.setVisibility(View.GONE);
		}
		// The title is the stored login name followed by 同学, or only 同学 when no name is stored.
		title_tv.setText(sharedPreferences.getString(getResources().getString(R.string.shared_key_loginName), "")+"同学" );
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reading_kn:
			Intent intent1 = new Intent();
			intent1.setClass(this, Stu_KN.class);
			startActivity(intent1);
			break;
		case R.id.reading_kw:
			Intent intent2 = new Intent();
			intent2.setClass(this, Stu_KW.class);
			startActivity(intent2);
			break;
		case R.id.fh_arrow_img:
			exit();
			break;
		case R.id.stu_title_setting:
			 Intent intent = new Intent();
		      intent.setClass(this, SettingActivity.class);
		      startActivity(intent);
		      break;
		default:
			break;
		}
	}
}
