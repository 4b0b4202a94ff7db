/*
 * Provides one process-wide Room database for the JS cache, opened lazily on the first getInstance
 * call and exposing three DAOs that share it.
 */
package com.lanvifen.ekwplugins.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.lanvifen.ekwplugins.db.dao.AnswerDao;
import com.lanvifen.ekwplugins.db.dao.FirmDao;
import com.lanvifen.ekwplugins.db.dao.TempDao;

/**
 * describe ：本地缓存数据库
 */
public abstract class CacheDatabase extends RoomDatabase {

    public static final String DATABASE_NAME = "lanvifen_js_cache.db";
    private static volatile CacheDatabase mInstance;

    /**
     * Double-checked locking on the volatile field builds the database only once across threads;
     * the application context keeps the singleton from holding on to an Activity, and Room
     * resolves CacheDatabase.class to its CacheDatabase_Impl subclass.
     */
    public static CacheDatabase getInstance(Context context) {
        if (mInstance == null) {
            synchronized (CacheDatabase.class) {
                if (mInstance == null) {
                    mInstance = Room.databaseBuilder(context.getApplicationContext(), CacheDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return mInstance;
    }

    public abstract AnswerDao answerDao();

    public abstract FirmDao firmDao();

    public abstract TempDao tempDao();
}
