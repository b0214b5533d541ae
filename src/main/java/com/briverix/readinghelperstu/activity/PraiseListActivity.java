/*
 * Only shows the activity_praise_list layout; no views are wired and no data is loaded here.
 */
package com.briverix.readinghelperstu.activity;

import android.app.Activity;
import android.os.Bundle;

import com.briverix.readinghelperstu.R;

public class PraiseListActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_praise_list);
	}
	
	
}
