/*
 * Holds one list of FlushBean records under a single upper-case field, read and written only
 * through its getter and setter.
 */
package com.lanvifen.race.entity;

import java.util.List;

public class FlushDataEntity {

    private List<FlushBean> TEA_ANDROID_FLUSH;

    public List<FlushBean> getTEA_ANDROID_FLUSH() {
        return TEA_ANDROID_FLUSH;
    }

    public void setTEA_ANDROID_FLUSH(List<FlushBean> TEA_ANDROID_FLUSH) {
        this.TEA_ANDROID_FLUSH = TEA_ANDROID_FLUSH;
    }
}
