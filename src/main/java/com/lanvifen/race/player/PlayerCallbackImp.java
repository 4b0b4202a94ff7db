/*
 * Implements CustomVVP's callbacks for an activity. Back finishes the activity, play/pause and
 * play-start forward to the given CustomVVP, and the completion, screen-switch and error callbacks
 * do nothing.
 */
package com.lanvifen.race.player;

import android.app.Activity;

public class PlayerCallbackImp implements CustomVVP.PlayerCallback {

    private Activity mContext;
    private CustomVVP player_video;

    public PlayerCallbackImp(Activity paramActivity, CustomVVP paramPlayer_video) {
        mContext = paramActivity;
        player_video = paramPlayer_video;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onBack() {
        mContext.finish();
    }

    @Override
    public void onSwitchScreenFull() {
    }

    @Override
    public void onSwitchScreenOriginal() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onPlayPause() {
        player_video.playPause();
    }

    @Override
    public void onPlayStart() {
        player_video.playStart();
    }
}
