/*
 * Serializable bean for an update check result: change description, download URL, version name,
 * integer version code and an MD5 string. Every field starts as an empty string or 0, so a getter
 * returns null only if a setter was given null; the no-argument constructor leaves those defaults
 * in place.
 */
package com.lanvifen.race.update;

import java.io.Serializable;

/**
 * description: 版本javaBean
 */

public class UpdateVersionEntity implements Serializable {

    //更新内容描述
    private String content = "";

    //更新地址
    private String url = "";

    //版本号
    private String latestversion = "";

    //版本编号
    private int versionCode = 0;

    /**
     * Stored and returned as a plain string; nothing here computes or checks it.
     */
    private String MD5 = "";


    public UpdateVersionEntity() {

    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLatestversion() {
        return latestversion;
    }

    public void setLatestversion(String latestversion) {
        this.latestversion = latestversion;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }


    public String getMD5() {
        return MD5;
    }

    public void setMD5(String MD5) {
        this.MD5 = MD5;
    }
}
