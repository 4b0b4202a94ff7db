/*
 * Shows short toasts through one eagerly created shared instance. Plain text and string-resource
 * messages reuse the toast field, cancelling the previous toast before making a new one.
 * showCustomToast instead inflates its own layout into a new customToast per call and does not
 * cancel the last one.
 */
package com.lanvifen.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvifen.R;

/**
 * Toast提示工具类
 */
public class ToastUtil {
	private static ToastUtil INSTANCE = new ToastUtil();

	private ToastUtil() {
	}

	public static ToastUtil getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ToastUtil();
		}
		return INSTANCE;
	}

	protected Toast toast = null;
	protected Toast customToast = null;


	private long firstShownTime = 0;
	private long lastShownTime = 0;

	public void showCustomToast(Context context, String content, boolean isCenter) {
		if (context == null) return;
		TextView toastView;
		try {
			// The layout's root must be a TextView. A failed cast or any other exception is
			// swallowed, so nothing appears.
			toastView = (TextView) View.inflate(context, R.layout.custom_toast_layout, null);
			customToast = new Toast(context.getApplicationContext());
			if (isCenter) {
				customToast.setGravity(Gravity.CENTER, 0, 0);
			} else {
				// Bottom placement sits 100 dp above the edge, converted to pixels for the screen
				// density.
				customToast.setGravity(Gravity.BOTTOM, 0, DensityUtil.dpToPx(context, 100));
			}
			toastView.setText(content);
			customToast.setView(toastView);
			customToast.show();
		} catch (Exception e) {

		}

	}

	public void showStringRes(Context context, int strRes) {
		String str = context.getString(strRes);
		showCustomToast(context, str, false);
	}

	public void showStringResWithGravity(Context context, int strRes, boolean isCenter) {
		if (context == null) return;
		String str = context.getString(strRes);
		showCustomToast(context, str, isCenter);
	}

	public void showStringResCancelling(Context context, int strRes) {
		if (context == null) return;
		// Cancelling first keeps repeated calls from queueing behind each other, so only the
		// latest message is shown.
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(context.getApplicationContext(), strRes, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void showText(Context context, String content) {
		if (context == null) return;
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(context.getApplicationContext(), content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 显示密码修改中的提示View
	 */
	public void showModifyPasswordToast(Context context) {
		if (context == null) return;
		if (toast != null)
			toast.cancel();
		toast = new Toast(context.getApplicationContext());
		View toastView = View.inflate(context, R.layout.login_modify_psw_layout, null);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastView);
		toast.show();
	}
}
