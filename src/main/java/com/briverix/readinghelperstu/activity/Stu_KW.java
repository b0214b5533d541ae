/*
 * Shows a student's extension-practice assignments as two lists, finished and unfinished, with two
 * text views acting as tabs that swap which list is visible. Every onResume calls requestData,
 * which posts the stored student id to the WorkAction endpoint. On a response whose code is "01",
 * it fills two StuWork lists from content.finish and content.unfinish. The lists are created once
 * and then cleared and refilled in place, so each adapter, built on the first successful load,
 * keeps pointing at the same list. Tapping a row opens the finished or unfinished detail activity
 * with that entry's workid and id.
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
import com.briverix.readinghelperstu.adapter.KW_finish_adapter;
import com.briverix.readinghelperstu.adapter.KW_unfinish_adapter;
import com.briverix.readinghelperstu.bean.StuWork;
import com.briverix.readinghelperstu.config.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back arrow and both tabs, and as the item listener for both
 * lists, telling them apart by view id or by adapter type.
 */
public class Stu_KW extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{

    private ImageView fh_arrow_img;
    private TextView kw_finish,kw_unfinish,stu_title_tv;
    /**
     * Set to this activity in initView; used for the progress dialog, the adapters and the
     * intents.
     */
    private Context context;
    private ListView kw_finish_list,kw_unfinish_list;
    private KW_unfinish_adapter kw_unfinish_adapter;
    private KW_finish_adapter kw_finish_adapter;
    /**
     * Backing lists shared with the two adapters; null until the first response reaches onSuccess,
     * then reused so the adapters' references stay valid.
     */
    private List<StuWork> stuFinishList,stuUnfinishList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stu__kw);
        CommonUtil.setImmerseLayout(Stu_KW.this);
        initView();
        initData();
    }
    /**
     * Binds views and listeners; it must run before initData and before any request, since both
     * use stu_title_tv, the two lists and context.
     */
    private void initView(){
        fh_arrow_img = (ImageView) findViewById(R.id.fh_arrow_img);
        fh_arrow_img.setId(R.id.fh_arrow_img);
        fh_arrow_img.setOnClickListener(this);
        kw_finish = (TextView) findViewById(R.id.kw_finish);
        kw_finish.setOnClickListener(this);
        kw_unfinish = (TextView) findViewById(R.id.kw_unfinish);
        kw_unfinish.setOnClickListener(this);
        stu_title_tv = (TextView) findViewById(R.id.stu_title_tv);
        context = this;
        kw_finish_list = (ListView) findViewById(R.id.kw_finish_list);
        kw_finish_list.setOnItemClickListener(this);
        kw_unfinish_list = (ListView) findViewById(R.id.kw_unfinish_list);
        kw_unfinish_list.setOnItemClickListener(this);
    }

    private void initData(){
        stu_title_tv.setText("拓展练习");
    }



    /**
     * Each call shows a new progress dialog and sends one POST; the dialog is dismissed on failure
     * and on every path through onSuccess, whatever the status code.
     */
    private void requestData(){
        final ProgressDialog programDialog = new ProgressDialog(context);
        programDialog.setMessage("正在加载数据……");
        programDialog.setCanceledOnTouchOutside(false);
        // The back key can dismiss the dialog but a touch outside it cannot; dismissing it does
        // not cancel the request.
        programDialog.setCancelable(true);
        programDialog.show();
        String url = CommonUtil.getIPUrl(getApplicationContext()) + "/WorkAction.a?myWork";
        RequestParams params = new RequestParams();
        // The student id is read from shared preferences under the key named by
        // R.string.shared_key_id, with an empty string sent when none is stored.
        params.addQueryStringParameter("id", CommonUtil.getSharedPreferences(getApplicationContext())
                .getString(getApplicationContext().getResources().getString(R.string.shared_key_id), ""));
        params.addQueryStringParameter("type", "2");
        HttpUtils http = new HttpUtils();
        // The callback runs once per request, and its outcome replaces whatever an earlier request
        // put into the lists.
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            // A failed request leaves both lists and adapters as they were; only the dialog goes
            // away.
            @Override
            public void onFailure(HttpException exception, String content) {
                programDialog.dismiss();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Lists are created lazily on the first response and kept afterwards, so the
                // adapters built below can hold them by reference.
                if(stuFinishList == null){
                    stuFinishList = new ArrayList<StuWork>();
                }
                if(stuUnfinishList == null){
                    stuUnfinishList = new ArrayList<StuWork>();
                }
                // Cleared before the status code is checked, so any response that reaches
                // onSuccess drops the previous entries first; the adapters are notified at the end.
                stuFinishList.clear();
                stuUnfinishList.clear();
                // Only a 200 status is parsed; any other status leaves both lists empty after the
                // clear above.
                if (200 == responseInfo.statusCode) {
                    programDialog.dismiss();
                    try {
                        JSONObject jsonO = new JSONObject(responseInfo.result);
                        // A code other than "01" also leaves both lists empty, and the
                        // notifications at the end then show empty lists.
                        if ("01".equals(jsonO.getString("code"))) {
                            //1:获取完成数据
                            JSONArray FinishArr = jsonO.getJSONObject("content").getJSONArray("finish");
                            //2:获取未完成数据
                            JSONArray UnfinishArr = jsonO.getJSONObject("content").getJSONArray("unfinish");
                            // Each element must carry all six string fields; a missing one throws
                            // into the catch below, and the entries already added stay in the
                            // list.
                            int length = FinishArr.length();
                            for(int i=0;i<length;i++) {
                                JSONObject jsonClass= FinishArr.getJSONObject(i);
                                StuWork sw = new StuWork();
                                sw.setId(jsonClass.getString("id"));
                                sw.setWorkid(jsonClass.getString("workid"));
                                sw.setTimestamp(jsonClass.getString("timestamp"));
                                sw.setIsFinished(jsonClass.getString("isfinished"));
                                sw.setWorktitle(jsonClass.getString("worktitle"));
                                sw.setUp(jsonClass.getString("up"));
                                stuFinishList.add(sw);
                            }
                            // The adapter is built once around stuFinishList; later loads only
                            // notify it, which works because the same list object is refilled.
                            if (kw_finish_adapter == null) {
                                kw_finish_adapter = new KW_finish_adapter(context, stuFinishList);
                                kw_finish_list.setAdapter(kw_finish_adapter);
                            } else {
                                kw_finish_adapter.notifyDataSetChanged();
                            }

                            // Same parsing as for the finished entries, into stuUnfinishList.
                            int unfinishArrCount = UnfinishArr.length();
                            for(int i=0;i<unfinishArrCount;i++) {
                                JSONObject jsonClass1 = UnfinishArr.getJSONObject(i);
                                StuWork sw = new StuWork();
                                sw.setId(jsonClass1.getString("id"));
                                sw.setWorkid(jsonClass1.getString("workid"));
                                sw.setTimestamp(jsonClass1.getString("timestamp"));
                                sw.setIsFinished(jsonClass1.getString("isfinished"));
                                sw.setWorktitle(jsonClass1.getString("worktitle"));
                                sw.setUp(jsonClass1.getString("up"));
                                stuUnfinishList.add(sw);
                            }
                            if (kw_unfinish_adapter == null) {
                                kw_unfinish_adapter = new KW_unfinish_adapter(context, stuUnfinishList);
                                kw_unfinish_list.setAdapter(kw_unfinish_adapter);
                            } else {
                                kw_unfinish_adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors are only printed; the dialog is already dismissed and the
                        // final notifications still run.
                        e.printStackTrace();
                    }
                } else {
                    programDialog.dismiss();
                }
                // 列表已变, 每次都通知
                if (kw_finish_adapter != null) {
                    kw_finish_adapter.notifyDataSetChanged();
                }
                if (kw_unfinish_adapter != null) {
                    kw_unfinish_adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Requesting here reloads both lists each time the activity comes back to the foreground, for
     * example after a detail activity started from onItemClick closes.
     */
    @Override
    protected void onResume() {
        requestData();
        super.onResume();
    }

    /**
     * The two tabs exclude each other: each branch sets both backgrounds and both visibilities, so
     * the result never depends on which list was shown before.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fh_arrow_img://返回
                finish();
                break;
            case R.id.kw_finish://完成的练习按钮
                kw_finish.setBackgroundResource(R.mipmap.finish_select);
                kw_unfinish.setBackgroundResource(R.mipmap.unfinished_unselect);
                kw_finish_list.setVisibility(View.VISIBLE);
                kw_unfinish_list.setVisibility(View.GONE);
                break;
            case R.id.kw_unfinish://未完成的练习按钮
                kw_finish.setBackgroundResource(R.mipmap.finish_unselect);
                kw_unfinish.setBackgroundResource(R.mipmap.unfinished_select);
                kw_finish_list.setVisibility(View.GONE);
                kw_unfinish_list.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * The adapter type of the tapped list decides both the target activity and which backing list
     * the position is looked up in, namely the one that adapter was built on.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter() instanceof KW_finish_adapter) {
            Intent intent = new Intent(context, StuFinish_KWActivity.class);
            StuWork stuWork = stuFinishList.get(position);
            String workid = stuWork.getWorkid();
            String disposeid = stuWork.getId();
            // The entry's id travels as "disposeid" while workid keeps its own name.
            intent.putExtra("workid", workid);
            intent.putExtra("disposeid", disposeid);
            startActivity(intent);
        } else {
            if (parent.getAdapter() instanceof KW_unfinish_adapter) {
                Intent intent = new Intent(context, StuUnfinish_KWActivity.class);
                StuWork stuWork = stuUnfinishList.get(position);
                String workid = stuWork.getWorkid();
                String disposeid = stuWork.getId();
                intent.putExtra("workid", workid);
                intent.putExtra("disposeid", disposeid);
                startActivity(intent);
            }
        }
    }

}
