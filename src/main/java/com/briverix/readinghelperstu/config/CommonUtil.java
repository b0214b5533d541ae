/*
 * Static helpers shared by the app. They read the private "config" preferences, report crashes and
 * a user name to fir.im, and judge whether a server reply succeeded. They also build server URLs
 * from the stored school address, turn on translucent system bars and ask for storage permission.
 */
package com.briverix.readinghelperstu.config;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import com.briverix.readinghelperstu.R;
import com.lidroid.xutils.http.ResponseInfo;

import im.fir.sdk.FIR;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
	/**获取Preferences实例*/
	public static SharedPreferences getSharedPreferences(Context mContext){
		// Every settings read here goes through this one "config" file, so both URL helpers see
		// the school address that other code saved under the same key.
		return mContext.getSharedPreferences("config", Activity.MODE_PRIVATE);
	}
	
	/**捕获异常并发送给fir.im*/
	public static void sendExceptionToFir(Exception e){
		FIR.sendCrashManually(e);
	}
	/**设置用户名*/
	public static void addCustomizeValueToFir(String value){
		FIR.addCustomizeValue("UserName", value);
	}
	/**服务器是否已处理请求: 状态200且返回码为"01"*/
	public static boolean isDone(ResponseInfo<String> responseInfo) {
		try {
			// Both checks must pass. A body that is not JSON, or that has no "code" field, throws
			// JSONException and ends as false rather than escaping to the caller.
			return 200 == responseInfo.statusCode && "01".equals(new JSONObject(responseInfo.result).getString("code"));
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**获取学校服务器地址*/
	public static String getIPUrl(Context mContext) {
		String url = getSharedPreferences(mContext).getString(mContext.getResources().getString(R.string.shared_key_school_url), "");
		// An unset address stays "" instead of becoming "/phone", so callers can test for an empty
		// result; a stored "X" becomes "X/phone".
		if (url.length()>0) {
			url += "/phone";
		}
		return url;
	}
	public static String getIPUrlforPlay(Context mContext) {
		String url = getSharedPreferences(mContext).getString(mContext.getResources().getString(R.string.shared_key_school_url), "");
		if (url.length()>0) {
			// Keeps everything before the first "/study", so "host/app/study/x" gives "host/app".
			// The stored address must contain "/study", since indexOf returns -1 otherwise and
			// substring(0,-1) throws.
			url = url.substring(0,url.indexOf("/study"));
		}
		return url;
	}
	
	/**沉浸布局  激活状态栏  4.4才有的*/
	public static void setImmerseLayout(Activity ac){
		// The flags exist only from API 19, so older devices keep their default bars.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = ac.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}
	public static void checkRuntimePermission(Activity ac) {
		//未授权且无需向用户解释时，请求存储权限
		int permissionCheck = ContextCompat.checkSelfPermission(ac, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(ac, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Request code 10 is the value the activity's onRequestPermissionsResult receives for
			// this request.
			ActivityCompat.requestPermissions(ac, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},10);
		}
	}

}
