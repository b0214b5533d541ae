/*
 * Shows the student's textbook practice assignments in two lists, finished and unfinished,
 * switched by two tab views. Both lists are fetched again from the server's myWork endpoint on
 * every onResume, so coming back from a detail screen reloads them. The response's content.finish
 * and content.unfinish arrays become StuWork lists, which the two adapters wrap; each adapter is
 * created on the first successful load and reused after that. Tapping a row opens the finished or
 * unfinished detail screen with the row's workid and disposeid, chosen by which adapter the tapped
 * list holds.
 */
package com.briverix.readinghelperstu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.adapter.KN_finish_adapter;
import com.briverix.readinghelperstu.adapter.KN_unfinish_adapter;
import com.briverix.readinghelperstu.bean.StuWork;
import com.briverix.readinghelperstu.config.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Stu_KN extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView kn_finish;
	private TextView kn_unfinish;
	private ImageView fh_arrow_img;// 返回键
	private TextView stu_title_tv;
	private ListView kn_finish_list;// 课文列表
	private ListView kn_unfinish_list;// 课文列表

	private KN_finish_adapter kn_finish_adapter;
	private KN_unfinish_adapter kn_unfinish_adapter;
	private Context context;

	private List<StuWork> stuFinishList;
	private List<StuWork> stuUnfinishList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stu__kn);

		CommonUtil.setImmerseLayout(Stu_KN.this);

		initView();

		initData();
	}

	/**
	 * @category 初始化布局
	 */
	private void initView() {
		fh_arrow_img = (ImageView) findViewById(R.id.fh_arrow_img);
		fh_arrow_img.setId(R.id.fh_arrow_img);
		fh_arrow_img.setOnClickListener(this);

		kn_finish = (TextView) findViewById(R.id.kn_finish);
		kn_finish.setOnClickListener(this);

		kn_unfinish = (TextView) findViewById(R.id.kn_unfinish);
		kn_unfinish.setOnClickListener(this);

		stu_title_tv = (TextView) findViewById(R.id.stu_title_tv);

		// Must be set before requestData's callback creates the adapters and before onItemClick
		// builds its Intents.
		context = Stu_KN.this;
		kn_finish_list = (ListView) findViewById(R.id.kn_finish_list);
		kn_finish_list.setOnItemClickListener(this);

		kn_unfinish_list = (ListView) findViewById(R.id.kn_unfinish_list);
		kn_unfinish_list.setOnItemClickListener(this);

	}

	/**
	 * @category 初始化数据
	 */
	private void initData() {
		stu_title_tv.setText("课本练习");
	}
	
	@Override
	protected void onResume() {
		// onResume also follows onCreate, so this performs the first load as well; each call shows
		// a fresh progress dialog.
		requestData();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Switching tabs only changes backgrounds and visibility; the data is not fetched again.
		switch (v.getId()) {
		// 未完成
		case R.id.kn_unfinish:
			kn_finish.setBackgroundResource(R.mipmap.finish_unselect);
			kn_unfinish.setBackgroundResource(R.mipmap.unfinished_select);

			kn_finish_list.setVisibility(View.GONE);
			kn_unfinish_list.setVisibility(View.VISIBLE);

			break;
		
		// 完成
		case R.id.kn_finish:
			kn_finish.setBackgroundResource(R.mipmap.finish_select);
			kn_unfinish.setBackgroundResource(R.mipmap.unfinished_unselect);

			kn_finish_list.setVisibility(View.VISIBLE);
			kn_unfinish_list.setVisibility(View.GONE);
			
			break;

		case R.id.fh_arrow_img:
			finish();
			break;
		}
	}

	/**
	 * @category 获取作业数据
	 */
	private void requestData() {
		// The back key can dismiss the dialog, but that does not cancel the request, whose
		// callback still runs.
		final ProgressDialog programDialog = new ProgressDialog(Stu_KN.this);
		programDialog.setMessage("正在加载数据……");
		programDialog.setCanceledOnTouchOutside(false);
		programDialog.setCancelable(true);
		programDialog.show();
		String url = CommonUtil.getIPUrl(getApplicationContext()) + "/WorkAction.a?myWork";
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("id", CommonUtil
				.getSharedPreferences(getApplicationContext()).getString(
						getApplicationContext().getResources()
								.getString(R.string.shared_key_id), ""));
		params.addQueryStringParameter("type", "1");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			// On a network failure the lists and adapters are left untouched, so the previous data
			// stays on screen.
			@Override
			public void onFailure(HttpException error, String msg) {
				programDialog.dismiss();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The lists are created once and then cleared and refilled in place, so the
				// objects given to the adapters on first load remain the ones onItemClick indexes.
				if (stuFinishList == null) {
					stuFinishList = new ArrayList<StuWork>();
				}
				if (stuUnfinishList == null) {
					stuUnfinishList = new ArrayList<StuWork>();
				}
				stuFinishList.clear();
				stuUnfinishList.clear();
				// The lists are already cleared here; the adapters are notified at the end, whatever
				// the status or code.
				if (200 == responseInfo.statusCode) {
					programDialog.dismiss();
					// A missing key throws and stops parsing. Entries added before it stay in the
					// list.
					try {
						JSONObject jsonO = new JSONObject(responseInfo.result);
						String code = jsonO.getString("code");
						// Only code "01" fills the lists; any other code leaves both empty after
						// the clear above.
						if ("01".equals(code)) {
							JSONArray FinishArr = jsonO.getJSONObject("content")
									.getJSONArray("finish");
							JSONArray UnfinishArr = jsonO.getJSONObject("content")
									.getJSONArray("unfinish");
							// Every entry must have all six keys, read as strings; the first
							// missing one throws into the catch below.
							int length = FinishArr.length();
							for (int i = 0; i < length; i++) {
								JSONObject jsonClass = FinishArr.getJSONObject(i);
								StuWork sw = new StuWork();
								sw.setId(jsonClass.getString("id"));
								sw.setWorkid(jsonClass.getString("workid"));
								sw.setTimestamp(jsonClass.getString("timestamp"));
								sw.setIsFinished(jsonClass.getString("isfinished"));
								sw.setWorktitle(jsonClass.getString("worktitle"));
								sw.setUp(jsonClass.getString("up"));
								stuFinishList.add(sw);
							}
							// The adapter is created on the first successful load only; later
							// loads refresh the existing one.
							if (kn_finish_adapter == null) {
								kn_finish_adapter = new KN_finish_adapter(context, stuFinishList);
								kn_finish_list.setAdapter(kn_finish_adapter);
							} else {
								kn_finish_adapter.notifyDataSetChanged();
							}

							// Parsed after the finish adapter is already set up, so a failure here
							// leaves the unfinished list empty while the finished list is still
							// shown.
							int unfinishArrCount = UnfinishArr.length();
							for (int i = 0; i < unfinishArrCount; i++) {
								JSONObject jsonClass = UnfinishArr.getJSONObject(i);
								StuWork sw = new StuWork();
								sw.setId(jsonClass.getString("id"));
								sw.setWorkid(jsonClass.getString("workid"));
								sw.setTimestamp(jsonClass.getString("timestamp"));
								sw.setIsFinished(jsonClass.getString("isfinished"));
								sw.setWorktitle(jsonClass.getString("worktitle"));
								sw.setUp(jsonClass.getString("up"));
								stuUnfinishList.add(sw);
							}
							if (kn_unfinish_adapter == null) {
								kn_unfinish_adapter = new KN_unfinish_adapter(context, stuUnfinishList);
								kn_unfinish_list.setAdapter(kn_unfinish_adapter);
							} else {
								kn_unfinish_adapter.notifyDataSetChanged();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// On a non-200 status the lists stay empty, and the notifications below show
					// both lists as empty.
					programDialog.dismiss();
				}
				// 列表已变, 每次都通知
				if (kn_finish_adapter != null) {
					kn_finish_adapter.notifyDataSetChanged();
				}
				if (kn_unfinish_adapter != null) {
					kn_unfinish_adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list is identified by its adapter's type, and position indexes the same list object
		// that the adapter was built on.
		if (parent.getAdapter() instanceof KN_finish_adapter) {
			Intent intent = new Intent(context, StuFinishActivity.class);
			StuWork stuWork = stuFinishList.get(position);
			String workid = stuWork.getWorkid();
			String disposeid = stuWork.getId();
			intent.putExtra("workid", workid);
			intent.putExtra("disposeid", disposeid);
			startActivity(intent);
		} else if (parent.getAdapter() instanceof KN_unfinish_adapter) {
			Intent intent = new Intent(context, StuUnfinishActivity.class);
			StuWork stuWork = stuUnfinishList.get(position);
			String workid = stuWork.getWorkid();
			String disposeid = stuWork.getId();
			intent.putExtra("workid", workid);
			intent.putExtra("disposeid", disposeid);
			startActivity(intent);
		}
	}
}
