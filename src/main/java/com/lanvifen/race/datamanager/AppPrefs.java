/*
 * Stores app settings and per-user cached values in one private SharedPreferences file, reached
 * through a lazily created singleton. The typed get/put pairs do the storage work. Each named
 * accessor below them uses them with a fixed key and default. Several keys end with the current
 * uid from EkwRaceApp, so each user's area selection and race lists sit under separate keys. For
 * example, uid "42" gives "r_provinceId42".
 */
package com.lanvifen.race.datamanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.customview.regiongrade.AreaEntity;
import com.lanvifen.race.utils.TouchUtils;

/**
 * Singleton over the private "lanvifen_race.pre" preferences, with one shared editor. Every put
 * calls commit(), so it writes to disk synchronously on the caller's thread.
 */
public class AppPrefs {
    /**
     * The constructor assigns these static fields. Every accessor goes through them, so they are
     * valid only after getInstance has run once.
     */
    private static AppPrefs instance = null;
    private static SharedPreferences preferences = null;
    private static SharedPreferences.Editor editor = null;
    /**
     * This context is taken when the singleton is built and is used only to compute the key suffix
     * for the login guide flag.
     */
    private Context context = EkwRaceApp.getInstance();

    private AppPrefs() {
        preferences = EkwRaceApp.getInstance().getSharedPreferences("lanvifen_race.pre", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static AppPrefs getInstance() {
        // A new instance is built whenever the instance or the shared preferences handle is null.
        // Building it reassigns both static preferences and editor.
        if (AppPrefs.instance == null || AppPrefs.preferences == null || instance == null) {
            instance = new AppPrefs();
        }
        return instance;
    }

    public void putInt(String key, int data) {
        editor.putInt(key, data);
        editor.commit();
    }

    public int getInt(String key, int defaultData) {
        return preferences.getInt(key, defaultData);
    }

    /**
     * The value is auto-unboxed when passed to the editor, so a null Long throws a
     * NullPointerException before anything is stored.
     */
    public void putLong(String key, Long data) {
        editor.putLong(key, data);
        editor.commit();
    }

    /**
     * The int default is widened to long. Callers cannot supply a default outside the int range.
     */
    public long getLong(String key, int defaultData) {
        return preferences.getLong(key, defaultData);
    }

    public void putString(String key, String data) {
        editor.putString(key, data);
        editor.commit();
    }

    public String getString(String key, String defaultData) {
        return preferences.getString(key, defaultData);
    }

    public void putBoolean(String key, boolean data) {
        editor.putBoolean(key, data);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defaultData) {
        return preferences.getBoolean(key, defaultData);
    }

    /**
     * Returns false until setLoggedIn(true) has been committed.
     */
    public boolean isLoggedIn() {
        return getBoolean("login_status", false);
    }

    public void setLoggedIn(boolean isLoggedIn) {
        putBoolean("login_status", isLoggedIn);
    }

    public boolean isPrivacyAccepted() {
        return getBoolean("privacy_status", false);
    }

    public void setPrivacyAccepted(boolean isAccept) {
        putBoolean("privacy_status", isAccept);
    }

    /**
     * Returns 0 when no version has ever been stored.
     */
    public int getPrivacyVersion() {
        return getInt("privacy_version", 0);
    }

    public void setPrivacyVersion(int version) {
        putInt("privacy_version", version);
    }

    public void setVersionCode(int data) {
        putInt("version_code", data);
    }

    /**
     * Reads the ten area fields under keys suffixed with the current uid. A field that was never
     * saved for that uid comes back as "", not null, so a new user gets an entity full of empty
     * strings.
     */
    public AreaEntity getAreaEntity() {
        String uid = EkwRaceApp.getInstance().getUid();
        AreaEntity entity = new AreaEntity();
        entity.provinceId = getString("r_provinceId" + uid, "");
        entity.provinceName = getString("r_provinceName" + uid, "");
        entity.cityId = getString("r_cityId" + uid, "");
        entity.cityName = getString("r_cityName" + uid, "");
        entity.countyId = getString("r_countyId" + uid, "");
        entity.countyName = getString("r_countyName" + uid, "");
        entity.periodId = getString("r_periodId" + uid, "");
        entity.periodName = getString("r_periodName" + uid, "");
        entity.gradeId = getString("r_gradeId" + uid, "");
        entity.gradeName = getString("r_gradeName" + uid, "");
        return entity;
    }

    /**
     * A null entity writes nothing. Otherwise each of the ten fields goes through its own
     * putString, so the save makes ten separate commits, not one batch.
     */
    public void setAreaEntity(AreaEntity entity) {
        String uid = EkwRaceApp.getInstance().getUid();
        if (entity != null) {
            putString("r_provinceId" + uid, entity.provinceId);
            putString("r_provinceName" + uid, entity.provinceName);
            putString("r_cityId" + uid, entity.cityId);
            putString("r_cityName" + uid, entity.cityName);
            putString("r_countyId" + uid, entity.countyId);
            putString("r_countyName" + uid, entity.countyName);
            putString("r_periodId" + uid, entity.periodId);
            putString("r_periodName" + uid, entity.periodName);
            putString("r_gradeId" + uid, entity.gradeId);
            putString("r_gradeName" + uid, entity.gradeName);
        }
    }

    /**
     * 记录登录引导页
     */
    public void setLoginGuideShown(boolean data) {
        // The key suffix comes from TouchUtils, based on the context captured when this instance
        // was created.
        putBoolean("login_guide" + TouchUtils.getKeySuffix(context), data);
    }

    /**
     * 比赛作品列表HOME
     */
    public void setRaceMineList(String json) {
        // Keyed by the current uid, so switching users does not overwrite another user's cached
        // list.
        putString("race_mine_list" + EkwRaceApp.getInstance().getUid(), json);
    }

    /**
     * 比赛作品列表MORE
     */
    public void setRaceAllList(String json) {
        putString("race_all_list" + EkwRaceApp.getInstance().getUid(), json);
    }

    public boolean isGuideSaved() {
        return getBoolean("r_g_save", false);
    }

    public void setGuideSaved(boolean saved) {
        putBoolean("r_g_save", saved);
    }

    public String getConfigCache() {
        return getString("r_c_config", "");
    }

    public void setConfigCache(String json) {
        putString("r_c_config", json);
    }

    public int getPromptMessageCount() {
        return getInt("r_p_m_c", 0);
    }

    public void setPromptMessageCount(int count) {
        putInt("r_p_m_c", count);
    }

    /**
     * The string passed in is stored under the access token key. The matching getter returns "" if
     * nothing was stored.
     */
    public void setStudentAccessToken(String userId) {
        putString("r_stu_access_token", userId);
    }

    public String getStudentAccessToken() {
        return getString("r_stu_access_token", "");
    }

    /**
     * 首页护眼开启
     */
    public void setEyeShieldEnabled(boolean isEnable) {
        putBoolean("u_eye_shield", isEnable);
    }

    /**
     * 首页护眼开启
     */
    public boolean isEyeShieldEnabled() {
        return getBoolean("u_eye_shield", false);
    }

    /**
     * 登录弹框是否显示
     */
    public boolean isAccountInfoDialogConfirmed() {
        return getBoolean("confirm_account_info_dialog", false);
    }

    public void setAccountInfoDialogConfirmed(boolean confirmed) {
        putBoolean("confirm_account_info_dialog", confirmed);
    }

    /**
     * 安装后是否是第一次打开软件
     */
    public boolean isFirstLaunchAfterInstall() {
        // The default is true, so a fresh install reports a first launch until
        // setFirstLaunchAfterInstall(false) is committed.
        return getBoolean("race_first_after_install", true);
    }

    public void setFirstLaunchAfterInstall(boolean isFirst) {
        putBoolean("race_first_after_install", isFirst);
    }
}
