/*
 * Keeps one shared MutableLiveData per string key, so any component that asks for the same key
 * posts to and observes the same instance. The holder class creates the singleton lazily on the
 * first getInstance call. Entries are created on first request and never removed.
 */
package com.lanvifen.race.utils;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

/**
 * 利用LiveData实现的消息总线
 */

public class LiveDataBus {


    /**
     * Plain HashMap with no synchronization, so concurrent first requests for a key are not
     * coordinated.
     */
    private final Map<String, MutableLiveData<Object>> liveDataMap;

    /**
     * 单例模式的内部类静态单例对象
     */
    private static class InstanceHolder {

        private static final LiveDataBus INSTANCE = new LiveDataBus();
    }

    /**
     * 获取单例对象
     */
    public static LiveDataBus getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Public, so a separately constructed bus has its own map and shares nothing with the
     * singleton.
     */
    public LiveDataBus() {
        liveDataMap = new HashMap<>();
    }


    /**
     * type only steers the unchecked cast. The same key requested with two different types returns
     * one instance, and a wrong type fails only when an observer reads the value.
     */
    public <T> MutableLiveData<T> getLiveData(String key, Class<T> type) {
        if (!liveDataMap.containsKey(key)) {
            liveDataMap.put(key, new MutableLiveData<Object>());
        }
        return (MutableLiveData<T>) liveDataMap.get(key);
    }

    public MutableLiveData<Object> getObjectLiveData(String key) {
        return getLiveData(key, Object.class);
    }


}
