/*
 * Keeps the signed-in user's profile in memory and on disk through BinaryFile, and refreshes it
 * from the server. A single-thread executor runs saves and fetch starts in submission order, and
 * the write lock covers file writes and response parsing. Saving writes the profile, copies fields
 * into the stored LoginStuEntity and then drops the in-memory copy, so getUserInfo re-reads from
 * disk. requestUserInfo lets one refresh run at a time, marked by the weak listener reference,
 * which every completion path clears.
 */
package com.lanvifen.race.datamanager;

import android.content.Context;

import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.entity.LoginStuEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.http.okhttp.NetWorkRequest;
import com.lanvifen.race.utils.BinaryFile;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.utils.JsonUtil;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoManager {
	private Context context;
	private UserInfoEntity userInfo = null;
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * One worker thread means queued saves and fetch starts never overlap.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1);
	/**
	 * Non-null while a refresh is in flight. It is set on the caller's thread and cleared from
	 * network callbacks, which is why it is volatile. The weak reference does not keep the
	 * listener alive.
	 */
	private volatile WeakReference<UserInfoListener> listenerRef = null;

	public interface UserInfoListener {
		/**
		 * 个人信息数据刷新成功
		 */
		public void dataChanged(UserInfoManager manager);

		/**
		 * 数据获取失败
		 */
		public void dataChangedFailure();

		/**
		 * 无登录信息
		 */
		public void dataNull();
	}

	public UserInfoManager(Context context) {
		this.context = context;
		userInfo = loadCachedUserInfo();
	}

	/**
	 * 保存用户信息到磁盘，并同步登录信息，然后清空内存中的用户信息
	 */
	public void saveUserInfo() {
		// The snapshot makes the task write the object that was current when it was queued, even
		// if userInfo is replaced before the task runs.
		final UserInfoEntity info = userInfo;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				lock.writeLock().lock();
				try {
					BinaryFile.saveObject(context, info);
					LoginStuEntity loginInfo = BinaryFile.readObject(context, LoginStuEntity.class);
					if (loginInfo == null) {
						loginInfo = new LoginStuEntity();
					}
					// The login info is updated only when bind_info is present. info.region must
					// also be non-null then, because it is read without a check.
					if (null != info && null != info.bind_info) {
						loginInfo.setUserName(info.bind_info.userName);
						loginInfo.setRealName(info.realName);
						loginInfo.setNickName(info.bind_info.niceName);
						loginInfo.setProvinceName(info.bind_info.provinceName);
						loginInfo.setCityName(info.bind_info.cityName);
						loginInfo.setCountyName(info.bind_info.countyName);
						loginInfo.setSchoolName(info.bind_info.schoolName);
						loginInfo.setSchoolId(info.bind_info.schoolId);
						loginInfo.setClassName(info.region.className);
						BinaryFile.saveObject(context, loginInfo);
					}
					// The field is cleared only if no newer object was set in the meantime, so a
					// later setUserInfo is not lost.
					if (userInfo == info) {
						userInfo = null;
					}
				} finally {
					lock.writeLock().unlock();
				}
			}
		});
	}

	/**
	 * 请求刷新用户信息，通过监听器获取刷新后的信息
	 */
	public void requestUserInfo(final UserInfoListener listener) {
		// While a refresh is pending, a new call returns without ever calling its listener.
		if (listenerRef != null)
			return;
		listenerRef = new WeakReference<>(listener);
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// The strong listener is passed here, so dataNull and network failures reach it
				// directly. Only parseUserInfo goes through the weak reference.
				fetchUserInfo(listener);
			}
		});
	}

	/**
	 * 读取用户信息。如果用户信息为空，则从磁盘读取。
	 */
	public UserInfoEntity getUserInfo() {
		// A local copy is used because the executor may set the field to null at any time. If
		// nothing is cached on disk, the result can still be null.
		UserInfoEntity info = userInfo;
		if (info == null) {
			userInfo = loadCachedUserInfo();
			info = userInfo;
		}
		return info;
	}

	/**
	 * 设置用户信息
	 *
	 * @param user 等于null不执行任何操作直接退出
	 */
	public void saveUserInfo(UserInfoEntity user) {
		setUserInfo(user);
	}

	public void setUserInfo(UserInfoEntity user) {
		// Null input is ignored, so the current profile and disk state stay unchanged.
		if (user != null) {
			userInfo = user;
			saveUserInfo();
		}
	}

	/**
	 * 解析用户信息，并且保存之
	 */
	private void parseUserInfo(String json) {
		boolean changed = false;
		lock.writeLock().lock();
		try {
			JSONObject jsonObj = new JSONObject(json);
			// A response like {"status":0,"data":{...}} is accepted. A missing or non-zero status,
			// or a missing data field, leaves changed false, which leads to the failure callback.
			if (jsonObj.has("status") && jsonObj.getInt("status") == 0 && jsonObj.has("data")) {
				userInfo = JsonUtil.fromJson(jsonObj.getString("data"), UserInfoEntity.class);
				changed = true;
				// The queued save needs this same write lock, so its disk write cannot start until
				// this method unlocks.
				saveUserInfo();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} finally {
			lock.writeLock().unlock();
			// Listeners are notified after the lock is released. A JSONException also ends here
			// with changed false and reports failure.
			if (listenerRef != null) {
				UserInfoListener l = listenerRef.get();
				if (l != null && changed)
					l.dataChanged(this);
				else if (l != null) {
					l.dataChangedFailure();
				}
				listenerRef = null;
			}
		}

	}

	private UserInfoEntity loadCachedUserInfo() {
		return BinaryFile.readObject(context, UserInfoEntity.class);
	}

	/**
	 * 去服务器拉取用户信息
	 */
	private void fetchUserInfo(final UserInfoManager.UserInfoListener listener) {
		String uid = EkwRaceApp.getInstance().getUid();
		// A null uid or "-1" counts as no logged-in user. The listener gets dataNull and no
		// request is sent.
		if (null == uid || "-1".equals(uid)) {
			listener.dataNull();
			listenerRef = null;
			return;
		}
		// The same endpoint URL is passed both to the parameter builder and to the request.
		Map<String, String> params = CommonUtils.buildRequestParams("https://api.contest.example/user/getinfo", null, null);
		new NetWorkRequest(this.context).reqPostParams("https://api.contest.example/user/getinfo", params, 0, new NetWorkRequest.NetWorkCallBack() {

			@Override
			public void onStart(int requestCode) {
			}

			@Override
			public void onSuccess(String url, String result, int requestCode) {
				parseUserInfo(result);
			}

			@Override
			public void onFailure(String url, String erroString, int requestCode) {
				if (listener != null) {
					listener.dataChangedFailure();
				}
				// Clearing the marker lets the next requestUserInfo call go ahead after a network
				// failure.
				listenerRef = null;
			}

			@Override
			public void onReqFinish(int requestCode) {

			}
		});

	}

}
