/*
 * Stores key/value strings from pages in three Room tables behind a process-wide memory map. Each
 * read and write runs on one single-thread executor, so they happen in submission order. read
 * checks memory and then the database, and drops expired temporary entries. setData writes the
 * chosen table and clears the key from the other non-answer table. getData replies on the main
 * thread through CacheCallback.
 */
package com.lanvifen.ekwplugins.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanvifen.ekwplugins.db.CacheDatabase;
import com.lanvifen.ekwplugins.db.entity.AnswerCacheEntity;
import com.lanvifen.ekwplugins.db.entity.BaseCacheEntity;
import com.lanvifen.ekwplugins.db.entity.FirmCacheEntity;
import com.lanvifen.ekwplugins.db.entity.TempCacheEntity;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * H5 本地缓存：内存 + Room 数据库（lanvifen_js_cache.db）。
 * type 为 answer 的存答案表；其余 persistent 的存固定表，否则存临时表（一天后过期）。
 * 数据库在子线程首次读写时才打开，回调在主线程。
 */
public class EkCacheManager {

    private static final String TYPE_ANSWER = "answer";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
     */
    private static final long TEMP_EXPIRE_TIME = 24 * 60 * 60 * 1000L;

    private static volatile EkCacheManager instance;

    private final Context context;
    /**
     * A single worker thread serializes every database access, so a setData followed by a getData
     * for the same key reads the new value.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keys come from memoryKey. Entries are refreshed or removed on every read.
     */
    private final Map<String, BaseCacheEntity> memoryCache = new ConcurrentHashMap<>();

    public interface CacheCallback {
        /**
         * @param key   H5 的回调函数名
         * @param value 缓存的值，没有时为空串
         */
        void handleCallback(String key, String value);
    }

    private EkCacheManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EkCacheManager getInstance(Context context) {
        if (instance == null) {
            synchronized (EkCacheManager.class) {
                if (instance == null) {
                    // Only the application context is kept, so a first call from an Activity does
                    // not hold on to that Activity.
                    instance = new EkCacheManager(context);
                }
            }
        }
        return instance;
    }

    public void setData(final String type, final String key, final String value, final boolean cover, final boolean persistent) {
        if (key == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BaseCacheEntity old = read(type, key);
                // When cover is false, an existing unexpired entry is kept. An expired temporary
                // entry counts as absent, because read returns null for it.
                if (old != null && !cover) {
                    return;
                }
                CacheDatabase db = CacheDatabase.getInstance(context);
                long now = System.currentTimeMillis();
                BaseCacheEntity entity;
                // The answer type always goes to the answer table, whatever persistent says, and
                // keeps expireTime 0.
                if (TYPE_ANSWER.equals(type)) {
                    entity = new AnswerCacheEntity();
                } else if (persistent) {
                    entity = new FirmCacheEntity();
                    // The same key is removed from the other non-answer table, so it lives in only
                    // one of them; this lets the two share a memory key.
                    db.tempDao().delete(key);
                } else {
                    entity = new TempCacheEntity();
                    entity.expireTime = now + TEMP_EXPIRE_TIME;
                    db.firmDao().delete(key);
                }
                entity.key = key;
                entity.value = value;
                // Byte length, not character count: "你好" gives 6.
                entity.size = value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
                // A replaced entry keeps its first insert time; only lastModify advances.
                entity.insertTime = old == null ? now : old.insertTime;
                entity.lastModify = now;
                if (entity instanceof AnswerCacheEntity) {
                    db.answerDao().insert((AnswerCacheEntity) entity);
                } else if (entity instanceof FirmCacheEntity) {
                    db.firmDao().insert((FirmCacheEntity) entity);
                } else {
                    db.tempDao().insert((TempCacheEntity) entity);
                }
                // The memory copy is updated after the database write.
                memoryCache.put(memoryKey(type, key), entity);
            }
        });
    }

    public void getData(final String type, final String key, final String jsCallback, final CacheCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A null key skips the lookup and replies with an empty string.
                BaseCacheEntity entity = key == null ? null : read(type, key);
                final String value = entity == null || entity.value == null ? "" : entity.value;
                // The value is captured on the worker thread and delivered on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.handleCallback(jsCallback, value);
                    }
                });
            }
        });
    }

    public void clearMemoryCache() {
        // Only memory is cleared; the next read reloads from the database.
        memoryCache.clear();
    }

    /**
     * 在子线程调用：先查内存再查库，过期的临时数据删除
     */
    private BaseCacheEntity read(String type, String key) {
        String memoryKey = memoryKey(type, key);
        BaseCacheEntity entity = memoryCache.get(memoryKey);
        CacheDatabase db = CacheDatabase.getInstance(context);
        if (entity == null) {
            // The answer type reads only its own table; other types try the firm table first and
            // then the temporary table.
            if (TYPE_ANSWER.equals(type)) {
                entity = db.answerDao().query(key);
            } else {
                entity = db.firmDao().query(key);
                if (entity == null) {
                    entity = db.tempDao().query(key);
                }
            }
        }
        // Only entries with a positive expiry can expire. Example: set at time T, read at T+25h,
        // expireTime T+24h is past, so the row is deleted and null is returned. Memory hits are
        // checked the same way.
        if (entity != null && entity.expireTime > 0 && entity.expireTime < System.currentTimeMillis()) {
            db.tempDao().delete(key);
            entity = null;
        }
        // Memory always ends up matching the result, so a missing or expired key is not served
        // from memory later.
        if (entity == null) {
            memoryCache.remove(memoryKey);
        } else {
            memoryCache.put(memoryKey, entity);
        }
        return entity;
    }

    private static String memoryKey(String type, String key) {
        // Gives "answer/k" for answers and "data/k" for every other type, including null.
        return (TYPE_ANSWER.equals(type) ? TYPE_ANSWER : "data") + "/" + key;
    }
}
