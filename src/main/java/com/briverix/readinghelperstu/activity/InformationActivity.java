/*
 * Shows a screen whose back arrow closes it and whose version label reads "V" followed by the
 * versionName of the installed package, which onCreate looks up through PackageManager.
 */
package com.briverix.readinghelperstu.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briverix.readinghelperstu.R;

public class InformationActivity extends Activity
{
	private ImageView fh_arrow_img;
	private TextView app_version_name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		//返回按钮
		fh_arrow_img=(ImageView) findViewById(R.id.fh_arrow_img);
		fh_arrow_img.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		app_version_name=(TextView)findViewById(R.id.app_version_name);
		PackageManager manager=this.getApplicationContext().getPackageManager();
		try
		{
			// Flag 0 asks for no extra package details, since only versionName is read. A
			// versionName of "1.2" is shown as "V1.2".
			PackageInfo info=manager.getPackageInfo(this.getPackageName(),0);
			app_version_name.setText("V"+info.versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
