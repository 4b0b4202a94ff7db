/*
 * Launch screen that closes itself unless it is the root of its task and holds the font scale at
 * the default. It shows a static image for three seconds and then checks privacy consent. On first
 * run it shows PrivacyDialog and requests the common config with code 167, whose reply only stores
 * the server's privacy version; confirming the dialog moves on. Once consent exists, it requests
 * code 166 instead. That reply shows PrivacyUpdateDialog when the server version is newer and
 * otherwise moves on, and a failed request also moves on. enterNextPage opens FlushActivity when
 * flush data exists, otherwise the main or login screen, and then finishes.
 */
package com.lanvifen.race.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.thirdpartylogin.StuLoginMainAct;
import com.lanvifen.race.base.BaseNoLoginAct;
import com.lanvifen.race.base.NetWorkAct;
import com.lanvifen.race.customview.dialog.PrivacyDialog;
import com.lanvifen.race.customview.dialog.PrivacyUpdateDialog;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.FlushBean;
import com.lanvifen.race.entity.FlushDataEntity;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.utils.JsonUtil;
import com.gyf.immersionbar.ImmersionBar;

import org.json.JSONObject;

/**
 * 简介:欢迎页<br />
 */
public class WelAct extends BaseNoLoginAct implements NetWorkAct.NetCallback {

    private ImageView bgImage;

    /**
     * Set only by a reply with request code 101; while it is null, enterNextPage skips the splash
     * picture.
     */
    private FlushBean flushData;
    private AlphaAnimation fadeAnimation;

    /**
     * Keeps the server's version so the update dialog's confirm handler can store it.
     */
    private int privacyVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils2.logDebug(simpleName, "onCreated work");

        //不是任务栈根界面时直接关闭
        if (!isTaskRoot()) {
            finish();
            return;
        }

        emptySetup();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.act_wel);

        // Views are found before initNetwork, because the animation it starts runs on bgImage.
        parseIntentData();

        initProgressDialog();

        initNetwork();

        bgImage.setImageResource(R.mipmap.wel_image);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any non-default scale calls getResources, which resets the configuration before the
        // superclass sees the change.
        if (newConfig.fontScale != 1) {//非默认值
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        // Every resource lookup resets a non-default configuration, e.g. a system font scale of
        // 1.3 is replaced by the default 1.0, so text ignores the user's font size setting.
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {//非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    private void parseIntentData() {
        try {
            Intent i = getIntent();
            if (i != null) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) {
                    i.getData();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkPrivacy() {
        // First run: the dialog decides whether the app continues, and the config request below
        // runs alongside it.
        if (!AppPrefs.getInstance().isPrivacyAccepted()) {
            //    加入隐私政策
            new PrivacyDialog(this, new PrivacyDialog.PrivacyActionListener() {
                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                    // Declining closes every activity the app tracks.
                    EkwRaceApp.getInstance().finishAll();
                }

                @Override
                public void onConfirm(Dialog dialog) {
                    AppPrefs.getInstance().setPrivacyAccepted(true);
                    dialog.dismiss();
                    // Consent is saved and the post-consent setup runs before navigation.
                    EkwRaceApp.getInstance().afterAgreePrivacy();
                    enterNextPage();
                }
            }).show();
            // This reply only records the version and does not navigate, so leaving this screen
            // waits for the dialog's confirm.
            reqPostParams("https://api.sample.example/comm/getcommonconf", new String[]{}, new String[]{}, 167, this, false);
        } else {
            // Consent already given: the reply, or a failed request, drives navigation.
            reqPostParams("https://api.sample.example/comm/getcommonconf", new String[]{}, new String[]{}, 166, this, false);
        }
    }

    protected void initNetwork() {
        // Creates the handler on the main thread.
        handler = new Handler();

        startFadeAnimation();
    }

    protected void initProgressDialog() {
        bgImage = (ImageView) findViewById(R.id.wel_bg_iv);
        ImmersionBar.with(this)
                .init();
    }

    /**
     * 执行闪屏页动画
     */
    private void startFadeAnimation() {
        fadeAnimation = new AlphaAnimation(1.0f, 1.0f);
        // Alpha from 1 to 1 makes this a 3000 ms delay with no visible change, after which the
        // privacy check runs.
        fadeAnimation.setDuration(3000);
        bgImage.startAnimation(fadeAnimation);

        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                checkPrivacy();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 进入下一级页面
     */
    private void enterNextPage() {
        // Flush data takes priority; FlushActivity then makes the login-based choice itself.
        if (flushData != null) {
            Intent intent = new Intent(this, FlushActivity.class);
            intent.putExtra("picUrl", flushData.getPicurl());
            intent.putExtra("addr", flushData.getAddr());
            intent.putExtra("title", flushData.getTitle());
            startActivity(intent);
        } else {
            // Every caller shown here reaches this point only after consent is stored.
            if (AppPrefs.getInstance().isPrivacyAccepted()) {
                LogUtils2.logDebug("WelAct", "loginStatus   " + AppPrefs.getInstance().isLoggedIn());
                if (AppPrefs.getInstance().isLoggedIn()) {
                    startActivity(new Intent(this, MainActivity.class));
                }else {
                    startActivity(new Intent(this, StuLoginMainAct.class));
                }
            }
        }
        // Finishes in every case, so this screen never stays in the back stack.
        finish();
    }

    /**
     * 解析闪屏页数据
     *
     * @param json
     * @return
     */
    public FlushBean getFlushData(String json) {
        // Accepts only a string status of "0". It returns the first item of TEA_ANDROID_FLUSH, and
        // a missing or empty list throws, so the catch below returns null.
        try {
            JSONObject object = new JSONObject(json);
            if (object.has("status") && "0".equals(object.getString("status"))) {
                if (object.has("data")) {
                    FlushDataEntity data = JsonUtil.fromJson(object.getString("data"), FlushDataEntity.class);
                    if (data != null) {
                        return data.getTEA_ANDROID_FLUSH().get(0);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * 屏蔽后退键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the three-second delay and the dialogs cannot be skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//屏蔽后退键
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onReqSuccess(String result, int reqCode) {
        switch (reqCode) {
            case 101:
                flushData = getFlushData(result);
                break;

            case 166:
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("privacy")) {
                        JSONObject privacyObj = object.getJSONObject("privacy");
                        if (privacyObj.has("version")) {
                            int versionLocal = AppPrefs.getInstance().getPrivacyVersion();
                            privacyVersion = privacyObj.getInt("version");
                            // Only a strictly newer version asks again, e.g. stored 2 and server 3
                            // shows the dialog; confirming stores 3, so the next launch goes
                            // straight on.
                            if (privacyVersion > versionLocal) {
                                //    加入隐私政策更新政策
                                new PrivacyUpdateDialog(this, new PrivacyDialog.PrivacyActionListener() {
                                    @Override
                                    public void onCancel(Dialog dialog) {
                                        dialog.dismiss();
                                        EkwRaceApp.getInstance().finishAll();
                                    }

                                    @Override
                                    public void onConfirm(Dialog dialog) {
                                        AppPrefs.getInstance().setPrivacyVersion(privacyVersion);
                                        dialog.dismiss();
                                        enterNextPage();
                                    }
                                }).show();
                            } else {
                                enterNextPage();
                            }
                        } else {
                            enterNextPage();
                        }
                    } else {
                        enterNextPage();
                    }
                } catch (Exception e) {
                    // A malformed reply still moves on rather than leaving the user on this
                    // screen.
                    e.printStackTrace();
                    enterNextPage();
                }
                break;

            case 167:
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("privacy")) {
                        JSONObject privacyObj = object.getJSONObject("privacy");
                        if (privacyObj.has("version")) {
                            // Storing the version on first run keeps the update dialog from
                            // appearing on the next launch for the consent just given.
                            privacyVersion = privacyObj.getInt("version");
                            AppPrefs.getInstance().setPrivacyVersion(privacyVersion);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onReqFailure(int errType, String error, int reqCode) {
        // Only a failed 166 request navigates; a failed 167 request is ignored, because the
        // first-run dialog drives navigation.
        switch (reqCode) {
            case 166:
                //请求失败也进入下一级页面
                enterNextPage();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void emptySetup() {
    }

    
}
