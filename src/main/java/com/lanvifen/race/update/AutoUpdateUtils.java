/*
 * Decides from a server version-check JSON response whether to offer an app update, and drives the
 * dialogs that download or install it. The constructor stores the Activity and Handler and parses
 * the response at once. The parsed data goes to showUpdateDialog, which compares version codes,
 * hashes any APK already in AppPaths.packageDir and shows either an install dialog or an upgrade
 * dialog. The click listeners then start DownService, open the system installer, or post a
 * reminder message to the Handler. downloadUrl, serverMD5, apkFileName, forceUpdate and
 * manualCheck are set during that first pass and read later by the listeners.
 */
package com.lanvifen.race.update;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

import com.lanvifen.plugins.utils.GsonUtils;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.customview.dialog.CommonDialog;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.provider.ApkProvider;
import com.lanvifen.race.provider.ProviderUtil;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.race.utils.Md5Utils;
import com.lanvifen.utils.ToastUtil;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class AutoUpdateUtils {
    private final String tag = "AutoUpdateUtils";
    private Activity activity;
    /**
     * Receives the reminder message when an automatic check is postponed; a null handler given to
     * the constructor marks a manual check.
     */
    private Handler handler;
    // 是否强制更新
    private boolean forceUpdate = false;
    // 是否手动检测更新
    private boolean manualCheck;
    // 升级对话框
    private CommonDialog upgradeDialog, installDialog;
    // 最新版本apk下载路径
    private String downloadUrl;
    // 最新版本apk的名称
    private String apkFileName;
    // 最新版本apk文件的MD5
    private String serverMD5;

    public AutoUpdateUtils(Activity activity, String responseJson, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        handleResponse(activity, responseJson, handler);
    }

    /**
     * 获取服务器更新版本响应结果之后处理函数
     *
     * @param activity     上下文Activity
     * @param responseJson 返回的json
     * @param handler      用户反馈的handler，为空时视为手动检测
     */
    public void handleResponse(final Activity activity, String responseJson, Handler handler) {
        UpdateVersionEntity versionEntity = GsonUtils.fromJson(responseJson, UpdateVersionEntity.class);
        // A null Gson result counts as no update, and only a manual check (null handler) tells the
        // user so.
        if (versionEntity != null) {
            String versionContent = versionEntity.getContent();
            String downloadUrl = versionEntity.getUrl();
            // A URL not starting with http gets the plain http scheme prefixed; an https URL
            // passes unchanged because it also starts with http.
            downloadUrl = downloadUrl.startsWith("http") ? downloadUrl : "http://" + versionEntity.getUrl();
            int versionCode = versionEntity.getVersionCode();
            String latestversion = versionEntity.getLatestversion();
            // The server version code is saved in AppPrefs before any comparison, whether or not
            // an update is offered.
            AppPrefs.getInstance().setVersionCode(versionCode);
            String md5 = versionEntity.getMD5();
            int localVersionCode = 0;
            String localVersionName = "";
            try {
                PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                localVersionName = pinfo.versionName;
                localVersionCode = pinfo.versionCode;
                // The raw JSON is parsed again because update_param is read outside the entity: it
                // maps installed version names to flags, and only the exact string T enables
                // forced update for this version; any other value disables it, and a missing key
                // keeps the default false.
                JSONObject jsonObject = new JSONObject(responseJson);
                JSONObject updateParam = jsonObject.optJSONObject("update_param");
                if (updateParam != null && updateParam.has(localVersionName)) {
                    forceUpdate = updateParam.getString(localVersionName).equals("T") ? true : false;
                }
            } catch (Exception e) {
                // If reading the package info fails, the local code stays 0 and the name empty, so
                // any positive server code still counts as newer; the failure toast appears only
                // for a manual check.
                e.printStackTrace();
                if (handler == null) {
                    ToastUtil.getInstance().showCustomToast(activity, "检查更新失败", true);
                }
            }
            // A non-null handler means an automatic check, so the later button can schedule a
            // reminder; null means the user asked, so an up-to-date result is announced.
            if (handler != null) {
                showUpdateDialog(activity, localVersionCode, localVersionName, versionCode, latestversion,
                        versionContent, downloadUrl, md5, false);
            } else {
                showUpdateDialog(activity, localVersionCode, localVersionName, versionCode, latestversion, versionContent,
                        downloadUrl, md5, true);
            }
        } else {
            if (this.handler == null) {
                ToastUtil.getInstance().showCustomToast(activity, "当前版本为最新版本", true);
            }
        }
    }

    /**
     * 升级对话框事件响应
     */
    private CommonDialog.DialogClickListener upgradeClickListener = new CommonDialog.DialogClickListener() {

        @Override
        public void onDialogClick() {
            // The APK is hashed again on click because a download may have finished after the
            // dialog was built; a matching hash skips the download and offers installation.
            upgradeDialog.cancel();
            if (activity != null && !activity.isFinishing()) {
                File file = new File(AppPaths.packageDir, apkFileName);
                String localMD5 = Md5Utils.md5File(file);
                LogUtils2.logError(tag, "localMD5=" + localMD5 + "——>serverMD5=" + serverMD5);
                // 单击事件之前已经检查升级包文件文件是否以及存在
                if (serverMD5.equals(localMD5)) {
                    // 已经下载并校验成功,直接安装
                    installDialog = new CommonDialog(activity, "版本提示", "已下载最新版本，是否马上安装？",
                            "安装", "取消", installClickListener,
                            cancelClickListener);
                    installDialog.show();
                } else {
                    // Only one download is started; if DownService is already running, the click
                    // just closes the app under forced update.
                    if (!isUpdateServiceRunning()) {
                        // 没有启动
                        Intent updateIntent = new Intent(activity, DownService.class);
                        DownService.setCurrentActivity(activity);
                        // The service gets the URL from the url extra, while the Activity goes
                        // through the static setter rather than the intent.
                        updateIntent.putExtra("url", downloadUrl);
                        activity.startService(updateIntent);
                        ToastUtil.getInstance().showCustomToast(activity, "已经开始下载", true);
                        // Under forced update every activity is finished once the download starts,
                        // so the outdated version is not left running.
                        if (forceUpdate) {
                            EkwRaceApp.getInstance().finishAll();
                        }
                    } else {
                        if (forceUpdate) {
                            EkwRaceApp.getInstance().finishAll();
                        }
                    }
                }
            } else {
                LogUtils2.logError(tag, "context=null");
            }
        }
    };

    private CommonDialog.DialogClickListener laterClickListener = new CommonDialog.DialogClickListener() {
        @Override
        public void onDialogClick() {
            upgradeDialog.cancel();
            // After a manual check, postponing just closes the dialog.
            if (!manualCheck) {
                // 用户点击稍后提醒后，后续提醒
                handler.sendEmptyMessage(2008);
            }
        }
    };

    private CommonDialog.DialogClickListener installClickListener = new CommonDialog.DialogClickListener() {

        @Override
        public void onDialogClick() {
            installDialog.cancel();
            AutoUpdateUtils.this.installApk();
        }
    };

    private CommonDialog.DialogClickListener cancelClickListener = new CommonDialog.DialogClickListener() {
        @Override
        public void onDialogClick() {
            installDialog.cancel();
            // Declining to install a forced update closes all activities instead of letting the
            // old version continue.
            if (forceUpdate) {
                EkwRaceApp.getInstance().finishAll();
            }
        }
    };

    /**
     * 弹出升级对话框
     * <p>
     * 1. 有升级包，弹出安装提示框（已经下载且校验正确，直接弹出安装对话框） <br>
     * 2. 没有安装包，弹出升级对话框<br>
     * </p>
     *
     * @param activity      当前界面上下文
     * @param versionCode   本地版本号
     * @param versionName   本地版本名称
     * @param sVersioncode  服务器版本号
     * @param sVersionName  服务器版本名称
     * @param content       升级内容
     * @param downloadUrl   升级地址
     * @param serverMD5     服务器MD5
     * @param isManualCheck 是否手动检测
     */
    public void showUpdateDialog(final Activity activity, int versionCode, String versionName, int sVersioncode,
                                 String sVersionName, String content, String downloadUrl, String serverMD5,
                                 boolean isManualCheck) {
        try {
            // Stored first so that the later button and the up-to-date toast follow the caller's
            // choice.
            manualCheck = isManualCheck;
            // 判断是否需要升级,服务器版本号大于本地版本号才更新
            if (versionCode < sVersioncode) {

                // Kept in fields because the click listeners, which run later, need them.
                this.downloadUrl = downloadUrl;
                this.serverMD5 = serverMD5;

                apkFileName = getApkFileName(downloadUrl);
                File file = new File(AppPaths.packageDir, apkFileName);

                // Only an exact match between this hash and the server hash counts as already
                // downloaded; any other result takes the upgrade path.
                String localMD5 = Md5Utils.md5File(file);

                if (this.serverMD5.equals(localMD5)) {
                    // A forced update gets a single-button dialog that neither back nor an outside
                    // touch can dismiss.
                    if (forceUpdate) {
                        installDialog = new CommonDialog(activity, "版本提示",
                                "已下载最新版本，是否马上安装？", "安装",
                                installClickListener);
                        installDialog.setBackCancelable(false);
                        installDialog.setOutsideCancelable(false);
                    } else {
                        installDialog = new CommonDialog(activity, "版本提示",
                                "已下载最新版本，是否马上安装？", "安装", "取消",
                                installClickListener, cancelClickListener);
                    }
                    if (activity != null && !activity.isFinishing()) {
                        installDialog.show();
                    }
                } else {
                    // 判断当前服务是否正在下载
                    if (isUpdateServiceRunning()) {
                        // While DownService runs, no dialog is shown, so repeated checks during a
                        // download stay silent.
                        return;
                    }
                    if (forceUpdate) {
                        upgradeDialog = new CommonDialog(activity, "版本提示",
                                content, "马上升级", upgradeClickListener);
                        upgradeDialog.setBackCancelable(false);
                        upgradeDialog.setOutsideCancelable(false);
                        // The release notes are left-aligned in the dialog's message view, found
                        // by its id.
                        TextView messageTV = (TextView) upgradeDialog
                                .findChildView(R.id.message_tv);
                        messageTV.setGravity(Gravity.LEFT | Gravity.START);
                    } else {
                        upgradeDialog = new CommonDialog(activity, "版本提示",
                                content, "马上升级", "稍后提醒", upgradeClickListener,
                                laterClickListener);
                        TextView messageTV = (TextView) upgradeDialog
                                .findChildView(R.id.message_tv);
                        messageTV.setGravity(Gravity.LEFT | Gravity.START);
                    }
                    if (activity != null && !activity.isFinishing()) {
                        upgradeDialog.show();
                    }
                }
            } else {
                // No newer version: only a manual check reports it.
                if (manualCheck) {
                    ToastUtil.getInstance().showCustomToast(activity,
                            "当前版本为最新版本", true);
                }
            }
        } catch (Exception e) {
            // Any exception here is only printed, so a failed check shows nothing to the user.
            e.printStackTrace();
        }
    }

    /**
     * 获取apk文件名称
     *
     * @param downloadUrl
     * @return apk名称
     */
    public String getApkFileName(String downloadUrl) {
        // The URL is ignored and every version shares one file name, so a new download replaces
        // the old file and only the MD5 comparison tells whether the file on disk is the latest.
        return "lanvifen_race.apk";
    }

    /**
     * 安装升级包
     */
    private void installApk() {
        File file = new File(AppPaths.packageDir, apkFileName);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android 7.0 a file URI cannot be passed to another app, so the installer gets a
        // content URI from ApkProvider with a read grant; older releases use the plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = ApkProvider.getUriForFile(activity, ProviderUtil.getApkProviderName(activity), file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        activity.startActivity(intent);
        // Under forced update the app closes right after handing the APK to the installer.
        if (forceUpdate) {
            EkwRaceApp.getInstance().finishAll();
        }
    }

    /**
     * 判断是否正在下载
     *
     * @return true：正在下载
     */
    private boolean isUpdateServiceRunning() {
        ActivityManager manager = (ActivityManager) activity
                .getSystemService(Context.ACTIVITY_SERVICE);
        // DownService is matched by its literal class name, so renaming or moving that class
        // breaks this check; from Android 8.0 the list holds only the caller's own services, which
        // still includes DownService.
        List<ActivityManager.RunningServiceInfo> list = manager
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo running : list) {
            if ("com.lanvifen.race.update.DownService"
                    .equals(running.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isDialogShowing() {
        // Either dialog being on screen counts as showing.
        if ((upgradeDialog != null && upgradeDialog.isShowing())
                || (installDialog != null && installDialog.isShowing())) {
            return true;
        }
        return false;
    }
}
