/*
 * Read-only holder of the picurl, addr and title strings; no method in this class assigns them.
 */
package com.lanvifen.race.entity;

/**
 * 启动页广告
 */
public class FlushBean {
    private String picurl;
    private String addr;
    private String title;

    public String getPicurl() {
        return picurl;
    }

    public String getAddr() {
        return addr;
    }

    public String getTitle() {
        return title;
    }
}
