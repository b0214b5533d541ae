/*
 * Settings screen with a back arrow and two entries. The password entry opens
 * NotifyPassWordActivity and the about entry opens InformationActivity, each started with a plain
 * intent.
 */
package com.briverix.readinghelperstu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.config.CommonUtil;

public class SettingActivity extends Activity
{
	private ImageView fh_arrow_img;
	private TextView reading_password,reading_about,stu_title_tv;
	/**
	 * Holds this activity so that the click listeners can build intents with it.
	 */
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		CommonUtil.setImmerseLayout(this);
		context=this;
		fh_arrow_img=(ImageView) findViewById(R.id.fh_arrow_img);
		fh_arrow_img.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// 标题
		stu_title_tv = (TextView) findViewById(R.id.stu_title_tv);
		stu_title_tv.setText("设置");
		reading_password=(TextView)findViewById(R.id.reading_password);
		reading_password.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This screen is not finished when the next one starts, so it stays on the back
				// stack and closing the password screen returns here.
				Intent intent = new Intent(context, NotifyPassWordActivity.class);
				startActivity(intent);
			}
		});
		reading_about=(TextView)findViewById(R.id.reading_about);
		reading_about.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(context, InformationActivity.class);
				startActivity(i);
			}
		});
	}
}
