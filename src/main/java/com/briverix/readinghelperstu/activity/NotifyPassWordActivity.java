/*
 * Lets the signed-in user change the password. init wires the back arrow and the save button, and
 * the save handler checks the three fields before it calls savePassWord. savePassWord POSTs the
 * old and new password with the stored user id. When the server answers code "01", it writes the
 * new password into the shared preferences and closes the screen.
 */
package com.briverix.readinghelperstu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.config.CommonUtil;

import org.json.JSONObject;

public class NotifyPassWordActivity extends Activity
{
	private ImageView fh_arrow_img;
	private TextView stu_title_tv, btn_save;
	private EditText et_old_password, et_new_password, et_new_password2;
	/**
	 * Holds this activity, set in init, so that the anonymous listeners and callbacks can reach
	 * it.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_pass_word);
		CommonUtil.setImmerseLayout(this);
		init();
	}

	private void init()
	{
		context=this;
		// 返回按钮和标题
		fh_arrow_img = (ImageView) findViewById(R.id.fh_arrow_img);
		fh_arrow_img.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		stu_title_tv = (TextView) findViewById(R.id.stu_title_tv);
		stu_title_tv.setText("修改密码");
	
		et_old_password = (EditText) findViewById(R.id.et_old_password);
		et_new_password = (EditText) findViewById(R.id.et_new_password);
		et_new_password2 = (EditText) findViewById(R.id.et_new_password2);

		btn_save = (TextView) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Appending "" turns each Editable into a String for the checks below.
				String old = et_old_password.getText()+"";
				String newpass = et_new_password.getText()+"";
				String newpass2 = et_new_password2.getText()+"";
				// The checks run in this order and stop at the first that fails. For example, old
				// "a", new "b" and repeat "c" show the mismatch toast. Only input that passes all
				// four checks reaches savePassWord.
				if (old == null || "".equals(old))
				{
					Toast.makeText(getApplicationContext(), "请输入原来密码", Toast.LENGTH_SHORT).show();
				} else if (newpass == null || "".equals(newpass) || newpass2 == null || "".equals(newpass2))
				{
					Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_SHORT).show();
				} else if (!newpass.equals(newpass2))
				{
					Toast.makeText(getApplicationContext(), "两次输入的新密码不一样", Toast.LENGTH_SHORT).show();
				} else if (newpass.equals(old))
				{
					Toast.makeText(getApplicationContext(), "新密码不能和旧密码一样", Toast.LENGTH_SHORT).show();
				} else
				{
					savePassWord(old, newpass);
				}
			}
		});
	}

	private void savePassWord(String old, final String newpass)
	{
		final ProgressDialog programDialog = new ProgressDialog(this);
		programDialog.setMessage("正在修改密码......");
		programDialog.setCanceledOnTouchOutside(false);
		// The back key can close the dialog but a touch outside cannot. No cancel listener is set,
		// so closing the dialog does not touch the running request.
		programDialog.setCancelable(true);
		programDialog.show();
		String url = CommonUtil.getIPUrl(getApplicationContext())+"/PasswordUpdAction.a?doChangePwd";
		RequestParams params = new RequestParams();
		params.addBodyParameter("oldPwd", old);
		params.addBodyParameter("newPwd", newpass);
		// The old and new password go in the POST body. personId goes in the query string and is
		// read from the shared preferences under shared_key_id, with "" as the default.
		params.addQueryStringParameter("personId",CommonUtil.getSharedPreferences(context.getApplicationContext()).getString(getResources().getString(R.string.shared_key_id), ""));
	
		HttpUtils http = new HttpUtils();
		// Sets a socket read timeout of 150000 ms for this request.
		http.configSoTimeout(150000);
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>()
		{

			@Override
			public void onFailure(HttpException error, String msg)
			{

				programDialog.dismiss();
				Toast.makeText(context.getApplicationContext(), "修改密码错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				if (200 == responseInfo.statusCode)
				{
					try
					{
						JSONObject jsonO = new JSONObject(responseInfo.result);
						// Code "01" is the only reply treated as success, and only then is the new
						// password stored locally.
						if ("01".equals(jsonO.getString("code")))
						{
							programDialog.dismiss();
							Toast.makeText(context.getApplicationContext(), "修改密码成功", Toast.LENGTH_SHORT).show();
							// 保存新的密码
							SharedPreferences sp = CommonUtil.getSharedPreferences(context.getApplicationContext());
							SharedPreferences.Editor ed = sp.edit();
							ed.putString(NotifyPassWordActivity.this.getResources().getString(R.string.shared_key_password),
									newpass);
							ed.commit();
							finish();
						} else
						{
							programDialog.dismiss();
							// Any other code is shown through the string resource named "c" plus
							// the code, so code "05" shows the resource c05.
							Toast.makeText(getApplicationContext(),getResources().getIdentifier("c"+jsonO.getString("code"), "string", getPackageName()), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e)
					{
						programDialog.dismiss();
						Toast.makeText(context.getApplicationContext(), "修改密码错误", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
	}
}
