/*
 * Extends IjkVideoView only to store a cover view and a web-view flag given through setCoverView;
 * this class itself never reads them back.
 */
package com.lanvifen.race.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvifen.ekplayer.widget.media.IjkVideoView;

public class CustomVVIJK extends IjkVideoView {

    private View coverView;
    private boolean isShowWebView;

    public CustomVVIJK(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public void setCoverView(View coverView,boolean isShowWebView){
        this.coverView = coverView;
        this.isShowWebView = isShowWebView;
    }

}
