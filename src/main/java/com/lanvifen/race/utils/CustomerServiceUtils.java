package com.lanvifen.race.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.entity.UserInfoEntity;
import com.m7.imkfsdk.KfStartHelper;

/**
 * The in-app customer-service chat (7moor).
 */
public class CustomerServiceUtils {
    private static final String ACCESS_ID = "YOUR_7MOOR_ACCESS_ID";

    /**
     * Opens the chat as the signed-in user: the real name when known, else the uid.
     */
    public static void startCustomerService(Activity activity) {
        String uid = EkwRaceApp.getInstance().getUid();
        UserInfoEntity user = EkwRaceApp.getInstance().getUserInfoManager().getUserInfo();
        String name = user == null || TextUtils.isEmpty(user.realName) ? uid : user.realName;
        new KfStartHelper(activity).initSdkChat(ACCESS_ID, name, uid);
    }
}
