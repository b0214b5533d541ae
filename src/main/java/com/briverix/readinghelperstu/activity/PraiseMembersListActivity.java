/*
 * Lists the names of the users who praised one item. onCreate reads the disposeid extra, init
 * finds the views and sets the title, and getPraiseMembers fetches the names with a GET and fills
 * the ListView. The back arrow listener is attached after init because the arrow view is only
 * found there. The progress dialog is dismissed on every outcome of the request.
 */
package com.briverix.readinghelperstu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.config.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PraiseMembersListActivity extends Activity
{
	private ImageView fh_arrow_img;
	private TextView stu_title_tv;
	private ListView praise_list_person;
	/**
	 * Identifier of the praised item, taken from the "disposeid" extra of the launching intent and
	 * put directly into the request URL.
	 */
	private String disposeid; 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_praise_members_list);
		disposeid = this.getIntent().getStringExtra("disposeid");
		init();
		fh_arrow_img.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		getPraiseMembers();
	}
	
	private void init()
	{
		fh_arrow_img = (ImageView) findViewById(R.id.fh_arrow_img);
		praise_list_person = (ListView) findViewById(R.id.praise_list_person);
		stu_title_tv = (TextView)findViewById(R.id.stu_title_tv);
		stu_title_tv.setText("点赞人员列表");
	}
	
	/**
	 * 获取点赞用户的姓名
	 */
	private void getPraiseMembers()
	{
		// The query carries the user id from the shared preferences, the disposeid and the current
		// time in milliseconds. The time gives every request a distinct URL.
		String url = CommonUtil.getIPUrl(getApplicationContext()) + "/WorkAction.a?findPraiseDes&id="
				+ CommonUtil.getSharedPreferences(getApplicationContext()).getString(getResources().getString(R.string.shared_key_id), "")
				+ "&disposeid="
				+ disposeid
				+ "&time="+System.currentTimeMillis();
		final ProgressDialog pd = new ProgressDialog(PraiseMembersListActivity.this);
		pd.setMessage("正在加载列表……");
		pd.setCanceledOnTouchOutside(false);
		pd.setCancelable(true);
		pd.show();
		HttpUtils hu = new HttpUtils();
		hu.configSoTimeout(15000);
		hu.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>()
		{

			@Override
			public void onFailure(HttpException error, String msg)
			{
				pd.dismiss();
				Toast.makeText(PraiseMembersListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				// A status of 200 or 0 counts as a reply. Any other status shows the load-failure
				// toast.
				if (200 == responseInfo.statusCode || responseInfo.statusCode == 0)
				{
					try
					{
						JSONObject json = new JSONObject(responseInfo.result);
						if ("01".equals(json.getString("code")))
						{
							JSONArray jsonArr = json.getJSONArray("content");
							int attNum = jsonArr.length();
							// An empty content array, or a code other than "01", only closes the
							// dialog and leaves the list as it was.
							if (attNum > 0)
							{
								String[] strArr = new String[attNum];
								for (int i = 0; i < attNum; i++)
								{
									// Each array element is read as a string, so a content of
									// ["A","B"] becomes a list with two rows.
									strArr[i] = jsonArr.getString(i);
								}
								ArrayAdapter<String> aada = new ArrayAdapter<String>(PraiseMembersListActivity.this, android.R.layout.simple_list_item_1,
										strArr);
								pd.dismiss();
								praise_list_person.setAdapter(aada);
							} else
							{
								pd.dismiss();
							}
						} else
						{
							pd.dismiss();
						}

					} catch (Exception e)
					{
						pd.dismiss();
						Toast.makeText(PraiseMembersListActivity.this, "解析json异常", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				} else
				{
					pd.dismiss();
					Toast.makeText(PraiseMembersListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
				}
			}

		});

	}
}
