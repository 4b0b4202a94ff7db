/*
 * Plain holder for a request to open an H5 view: URL, title-bar and screen options, callback name
 * and string maps, with anim defaulting to "none" and retain to false.
 */
package com.lanvifen.plugins.data;

import java.util.Map;

public class EkwH5OpenViewData {

    public String url;
    public boolean fullScreen;
    public int titleBarHeight;
    public boolean localTitleBar;
    public EkwH5NaviBarColorEntity naviBarColor;
    public String anim = "none";
    public boolean retain = false;
    public String callBack;
    public Map<String, String> data;
    public Map<String, String> intentData;
    public String title;
    public String type;
    public boolean needRefresh;


}
