package com.lanvifen.race.utils;

import android.content.Context;

import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.LoginEntity;

/**
 * Signs in with the account the student app authorised.
 */
public class StuAuthHelper {

    /**
     * Stores the account and marks the user logged in, as ThirdLaunchActivity does after the
     * student app hands back its login.
     */
    public static void saveStuAccount(Context context, String uid, String token) {
        LoginEntity entity = new LoginEntity();
        entity.uid = uid;
        entity.token = token;
        BinaryFile.saveObject(context, entity);
        CommonUtils.reserve(context, uid);
        EkwRaceApp.getInstance().setToken(token);
        EkwRaceApp.getInstance().setUid(uid);
        AppPrefs.getInstance().setLoggedIn(true);
    }
}
