/*
 * Turns a failed HTTP response into a user-facing toast. The body is parsed as JSON, and its
 * errlog and error_msg fields are logged and then toasted, unless an intent or intend field
 * carries one of the listed codes, in which case the method returns without a toast. A body that
 * cannot be parsed is toasted as raw text, or replaced by the generic failure string when it is
 * empty.
 */
package com.lanvifen.race.http;

import android.content.Context;
import android.text.TextUtils;

import com.lanvifen.race.R;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.utils.ToastUtil;

import org.json.JSONObject;

/**
 * 网络请求失败错误提示封装
 */
public class NetErrorUtils {

	public static void showFailureResult(int statusCode, Context ctx,String response,boolean isLongToast) {
		// A null context skips all parsing and falls back to the generic failure string resource.
		if(ctx == null) {
			ToastUtil.getInstance().showStringResWithGravity(ctx, R.string.result_failure,isLongToast);
			return;
		}
		if (statusCode != 3 && ("20000".equals(statusCode) || "30000".equals(statusCode) || "40000".equals(statusCode)
				|| "40001".equals(statusCode) || "40002".equals(statusCode) || "10006".equals(statusCode) || String.valueOf(60006).equals(statusCode))) {
			return;
		}
		try {
			JSONObject object1 = new JSONObject(response);

			if (object1.has("errlog")) {
				LogUtils2.logError("NetWorkActivity","errlog="+ object1.getString("errlog"));
			}

			if (object1.has("error_msg")) {
				LogUtils2.logError("NetWorkActivity","error_msg="+ object1.getString("error_msg"));
			}

			if (object1.has("intent")) {
				String intent = object1.getString("intent");
				// A matching code here ends the method before any toast; this list includes 60006,
				// which the intend check below leaves out.
				if ("20000".equals(intent) || "30000".equals(intent) || "40000".equals(intent)
						|| "40001".equals(intent) || "40002".equals(intent) || "10006".equals(intent) || String.valueOf(60006).equals(intent)) {
					return;
				}
			}

			if (object1.has("intend")) {
				String intend = object1.getString("intend");
				if ("20000".equals(intend) || "30000".equals(intend) || "40000".equals(intend)
						|| "40001".equals(intend) || "40002".equals(intend) || "10006".equals(intend)) {
					return;
				}
			}

			// The second check is not an else branch, so a body holding both keys produces two
			// toasts, errlog first.
			if (object1.has("errlog")) {
				ToastUtil.getInstance().showCustomToast(ctx,object1.getString("errlog"),isLongToast);
			} if (object1.has("error_msg")) {
				ToastUtil.getInstance().showCustomToast(ctx,object1.getString("error_msg"),isLongToast);
			}
		} catch (Exception ex) {
			// Any exception from parsing or reading the body lands here; for example a plain-text
			// body "timeout" is toasted as is, while an empty body gives the generic failure
			// string.
			ex.printStackTrace();
			if(!TextUtils.isEmpty(response)) {
				ToastUtil.getInstance().showCustomToast(ctx,response,isLongToast);
			}else {
				ToastUtil.getInstance().showStringResWithGravity(ctx, R.string.result_failure,isLongToast);
			}
		}
	}
}
