/*
 * Shows a video described by a JSON argument in a dialog, downloading any missing assets before
 * playback. initViews parses the video argument into videoData, initData sizes the player area
 * from coordinates it carries, and initEvents builds the handler and player, derives a local path
 * for each asset URL in initPaths and queues those not yet on disk. startLoading either downloads
 * the queue, whose success callback calls playVideo, or plays at once. For type 2 videos playVideo
 * picks the best soundtrack on disk and, if none exists, composes one on a background thread whose
 * result returns through MessageHandler. Dismissal sets the dismissed flag checked by late
 * callbacks, stops playback and deletes the composed and compound files.
 */
package com.lanvifen.race.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;
import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.entity.WebVideoEntity;
import com.lanvifen.race.http.okhttp.NetWorkRequest;
import com.lanvifen.race.http.okhttp.NetWorkUtil;
import com.lanvifen.race.mediaplayer.ComposeUtil;
import com.lanvifen.race.mediaplayer.decoder.AudioFragment;
import com.lanvifen.race.player.CustomVVP;
import com.lanvifen.race.player.PlayerCallbackImp;
import com.lanvifen.race.player.TimeFragment;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.LocalFileUtils;
import com.lanvifen.race.utils.TouchUtils;
import com.lanvifen.utils.CodeGenUtil;
import com.lanvifen.utils.JsonUtil;
import com.lanvifen.utils.StringUtils;
import com.lanvifen.utils.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoPlayDialog extends BaseDialogFragment implements View.OnClickListener {

    private CustomVVP videoPlayer;
    /**
     * Path of the locally composed soundtrack, built from videoData.id and the background URL tail
     * with .mp3 forced; ComposeUtil is given it as output and onDismiss deletes it.
     */
    private String composedAudioPath;
    private String compoundAudioPath;
    private String videoPath;
    private String videoImgPath;
    private String compoundVideoPath;
    private String videoBgPath;
    private String compoundAudioUrl;
    private WebVideoEntity videoData;
    private String videoJson;
    private ArrayList<TimeFragment> timeFragments;
    private List<AudioFragment> audioFragments;
    private NetWorkRequest netRequest;
    /**
     * URLs whose local file is missing; initPaths rebuilds it from scratch, so an empty list means
     * each asset is on disk or has no URL.
     */
    private ArrayList<String> downloadUrls = new ArrayList<>();
    private Handler messageHandler;
    private PlayerCallbackImp playerCallback;
    private String compoundVideoUrl;
    private String videoImgUrl;
    private String videoUrl;
    private String videoBgUrl;
    private ImageView closeButton;
    /**
     * Set in onDismiss and cleared in initEvents; the download success callback and MessageHandler
     * check it so they do not start playback after the dialog closes.
     */
    private boolean dismissed;

    /**
     * Maps a remote URL to a file in AppPaths.soundDir named by CodeGenUtil.extractUrlTail;
     * initPaths, needsDownload and playVideo all go through it, so their existence checks look at
     * the same paths.
     */
    public static String buildLocalPath(String url) {
        return AppPaths.soundDir + CodeGenUtil.extractUrlTail(url);
    }

    public VideoPlayDialog() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after the base onStart has measured the screen; the window is pinned to the top and
        // stretched to the full measured size.
        window.setGravity(Gravity.TOP);
        window.setLayout(screenWidth, screenHeight);
    }

    @Override
    protected void initExtra() {
        super.initExtra();
    }

    @Override
    protected void initData() {
        super.initData();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        videoPlayer = (CustomVVP) findView(R.id.pp_play_video);

        RelativeLayout relativeLayout = (RelativeLayout) findView(R.id.rl_vvp);
        LayoutParams params = (LayoutParams) relativeLayout.getLayoutParams();

        // imgTop and imgHeight are given in a space whose height is videoData.screenHeight and are
        // rescaled to this device's screen plus status bar; with top 200, height 600, max 1920 and
        // a 2400 px device height the area gets a 250 px margin and a 750 px height. Multiplying
        // before dividing keeps integer precision.
        try {

            int top = Integer.parseInt(videoData.imgTop);
            int max = Integer.parseInt(videoData.screenHeight);
            int height = Integer.parseInt(videoData.imgHeight);

            int screenHeight = TouchUtils.screenHeight + TouchUtils.getStatusBarHeight(activity);
            int newTop = top * screenHeight / max;
            int newHeight = height * screenHeight / max;

            params.topMargin = newTop;
            params.height = newHeight;

        } catch (Exception e) {
            e.printStackTrace();
        }
        relativeLayout.setLayoutParams(params);

        closeButton = findView(R.id.iv_close);
        closeButton.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Runs before initData in the base order, so videoData is parsed here before initData
        // reads its coordinates.
        videoJson = getArguments().getString("video");

        Log.e("jsAudioPlay", "=initData==================mVideoData==========>" + videoJson);
        videoData = JsonUtil.fromJson(videoJson, WebVideoEntity.class);


        // dismiss does not stop the remaining hooks in onViewCreated; the catch in initData and
        // the null check in initEvents keep them from using the missing data.
        if (videoData == null) {
            dismiss();
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // Cleared whenever the view is created, so callbacks from this showing are not ignored.
        dismissed = false;
        if (videoData == null) {
            return;
        }
        // Order matters: the handler must exist before composing can post to it, the player before
        // its size and callback are set, and initPaths must fill the paths and downloadUrls before
        // startLoading reads them.
        initHandler();
        initPlayer();
        initPaths();
        startLoading();
    }

    private void initHandler() {
        messageHandler = new MessageHandler(this);
    }

    private void startLoading() {
        Log.e("jsAudioPlay", "=============2================>");
        // With nothing queued, playback starts at once; otherwise playVideo is reached only
        // through the download success callback.
        if (downloadUrls != null && downloadUrls.size() != 0) {
            Log.e("jsAudioPlay", "===============4==============>");
            downloadFiles();
        } else {
            Log.e("jsAudioPlay", "============3=================>");
            playVideo();
        }
    }

    private void playVideo() {
        Log.e("jsAudioPlay", "==============5===============>");
        if ("2".equals(videoData.type)) {// 2复合视频，重新配音，其他类型直接播放
            // 优先级:1.合成云端视频、2.合成云端音频+视频、3.本地合成得到的音频+视频、4.本地录音重新合成
            if (!TextUtils.isEmpty(compoundVideoUrl) && LocalFileUtils.fileExists(compoundVideoPath)) {// 优先播放合成云端视频
                // 本地存在该云端合成视频，直接播放
                Log.e("jsAudioPlay", "=================6============>");
                videoPlayer.setVideoPath(compoundVideoPath);
                videoPlayer.playStart();
            } else if (!TextUtils.isEmpty(compoundAudioUrl) && LocalFileUtils.fileExists(compoundAudioPath)) {// 存在云端合成音频，直接配视频
                // 本地存在云端合成音频，加载对应视频加载
                Log.e("jsAudioPlay", "================7=============>");
                videoPlayer.setVideoPath(videoPath);
                videoPlayer.playVideoAndRecord(videoPath, compoundAudioPath, videoBgPath);
                videoPlayer.setSilence(true);// 让自己录制的音频加到视频上，因此要把自身的声音设置成silence
            } else {//判断本地合成音频是否存在
                if (LocalFileUtils.fileExists(composedAudioPath)) {
                    // 如果本地合成成功，则播放配合本地合成音频的视频
                    Log.e("jsAudioPlay", "================8=============>");
                    videoPlayer.setVideoPath(videoPath);
                    videoPlayer.playVideoAndRecord(videoPath, composedAudioPath, videoBgPath);
                    videoPlayer.setSilence(true);// 让自己录制的音频加到视频上，因此要把自身的声音设置成silence
                } else {
                    // 如果没有语音，本地合成
                    Log.e("jsAudioPlay", "============9=================>");
                    // Reached only when no cloud or local soundtrack is on disk; composing runs
                    // off the main thread and re-enters playVideo through MessageHandler on
                    // success, when the composed file is expected to exist.
                    composeAudio();
                }
            }
        } else {
            Log.e("jsAudioPlay", "=================10============>");
            // Every type other than "2" plays the downloaded video file with its own sound.
            videoPlayer.setVideoPath(videoPath);
            videoPlayer.playStart();
        }
    }

    private void composeAudio() {
        // A new thread per call; composeTask reads paths and sentence data set by initPaths, so it
        // must not run before them.
        new Thread(composeTask).start();
    }

    /**
     * 准备音频合成所需的子音频信息
     */
    public void prepareAudioFragments() {
        if (videoData == null) {
            return;
        }
        ArrayList<WebVideoEntity.AudioRecord> ps = videoData.sentence;
        if (ps == null || ps.size() == 0) {
            return;
        }
        this.audioFragments = new ArrayList<>();
        this.timeFragments = new ArrayList<>();

        // Gives the same path initPaths built, since videoBgUrl holds videoData.videoBg.
        composedAudioPath = AppPaths.soundDir + videoData.id + CodeGenUtil.extractUrlTail(videoBgUrl);
        if (!composedAudioPath.endsWith(".mp3")) {
            composedAudioPath += ".mp3";
        }

        for (int i = 0; i < ps.size(); i++) {
            WebVideoEntity.AudioRecord p = ps.get(i);

            String audioPath = p.localAudio;
            int start = CommonUtils.toIntOrDefault(p.start, 0);
            int duration = CommonUtils.toIntOrDefault(p.duration, 0);

            AudioFragment audioFragment = new AudioFragment(audioPath, start, duration);
            audioFragments.add(audioFragment);

            // Example: start 2000 and duration 1500 give a fragment from 2000 to 3500, in whatever
            // unit the sentence data uses.
            TimeFragment timeFragment = new TimeFragment(start, start + duration);
            timeFragments.add(timeFragment);
        }
    }

    /**
     * Null or empty URLs are never queued; any other URL is queued only when its mapped local file
     * is absent, so a partly present set downloads just the missing files.
     */
    private boolean needsDownload(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String localPath = buildLocalPath(url);
        return !LocalFileUtils.fileExists(localPath);
    }

    private void initPaths() {
        downloadUrls = new ArrayList<>();

        // .mp3 is appended when the name lacks it, so ComposeUtil gets an mp3 target; a name
        // already ending in .mp3 stays unchanged.
        composedAudioPath = AppPaths.soundDir + videoData.id + CodeGenUtil.extractUrlTail(videoData.videoBg);
        if (!composedAudioPath.endsWith(".mp3")) {
            composedAudioPath += ".mp3";
        }
        //音频
        compoundAudioUrl = videoData.compoundAudio;
        compoundAudioPath = buildLocalPath(compoundAudioUrl);

        if (needsDownload(compoundAudioUrl)) {
            downloadUrls.add(videoData.compoundAudio);
        }

        //视频
        compoundVideoUrl = videoData.compoundVideo;
        compoundVideoPath = buildLocalPath(compoundVideoUrl);

        if (needsDownload(compoundVideoUrl)) {
            downloadUrls.add(videoData.compoundVideo);
        }

        //背景音
        videoBgUrl = videoData.videoBg;
        videoBgPath = buildLocalPath(videoBgUrl);

        if (needsDownload(videoBgUrl)) {
            downloadUrls.add(videoData.videoBg);
        }

        //无声视频
        videoUrl = videoData.video;
        videoPath = buildLocalPath(videoUrl);

        if (needsDownload(videoUrl)) {
            downloadUrls.add(videoData.video);
        }

        //视频封面图
        videoImgUrl = videoData.videoImg;
        videoImgPath = buildLocalPath(videoImgUrl);

        if (needsDownload(videoImgUrl)) {
            downloadUrls.add(videoData.videoImg);
        }

        ArrayList<WebVideoEntity.AudioRecord> ps = videoData.sentence;
        if (ps != null && ps.size() > 0) {
            int len = ps.size();
            for (int i = 0; i < len; i++) {
                WebVideoEntity.AudioRecord p = ps.get(i);

                // localAudio is set for every sentence, downloaded or not, because
                // prepareAudioFragments later reads it as the fragment source.
                p.localAudio = buildLocalPath(p.audioUrl);
                if (needsDownload(p.audioUrl)) {
                    downloadUrls.add(p.audioUrl);
                }
            }
        }
    }

    private void initPlayer() {
        int w = TouchUtils.screenWidth;
        LayoutParams lp = (LayoutParams) videoPlayer.getLayoutParams();
        // 16:9 height from the screen width: 1080 px wide gives 1080 * 9 / 16 = 607 px after
        // integer division.
        lp.height = w * 9 / 16;
        videoPlayer.setLayoutParams(lp);

        videoPlayer.setControllerState(false, false, false, true, false);
        videoPlayer.setImgBackVisible(false);
        videoPlayer.setImgBack2Hide(true);

        playerCallback = new PlayerCallbackImp(activity, videoPlayer) {

            @Override
            public void onPlayPause() {
                super.onPlayPause();
            }

            @Override
            public void onPlayStart() {
                super.onPlayStart();
            }

            @Override
            public void onError() {
                super.onError();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onSwitchScreenFull() {
                super.onSwitchScreenFull();
            }

            @Override
            public void onSwitchScreenOriginal() {
                super.onSwitchScreenOriginal();
            }

            // Left empty so the player's back action does nothing here; closing goes through the
            // close button or dialog dismissal.
            @Override
            public void onBack() {
            }
        };

        videoPlayer.setPlayerCallback(playerCallback);
    }

    private void downloadFiles() {
        if (!StringUtils.isEmpty(videoImgPath)) {
            videoPlayer.setVideoCoverByUrl(videoImgPath);
        }

        // Without a network the hint is shown and nothing plays, since playVideo is only reached
        // through the download callback.
        if (!NetWorkUtil.checkNetWork(activity)) {
            ToastUtil.getInstance().showStringRes(activity, R.string.no_net_hint);
            return;
        }
        netRequest = new NetWorkRequest(activity);
        netRequest.downBatchFile(downloadUrls, true, NetWorkRequest.METHOD_BATCH_SOUND, AppPaths.soundDir, true, downloadCallback);
    }

    NetWorkRequest.NetWorkFileCallBack downloadCallback = new NetWorkRequest.NetWorkFileCallBack() {

        @Override
        public void onFileStart() {
            videoPlayer.setProgressbarDownloadVisible(true);
            videoPlayer.setIvDownloadResultVisible(false);
        }

        @Override
        public void onLoading(float progress) {
            videoPlayer.setDownloadProgress(progress);
        }

        @Override
        public void onSuccess(String localUrl) {
            // Ignored after dismissal so a late download does not start playback in a closed
            // dialog.
            if (dismissed) {
                return;
            }
            videoPlayer.setProgressbarDownloadVisible(false);
            videoPlayer.setIvDownloadResultVisible(true);
            videoPlayer.setIvDownloadResultRes(true);
            videoPlayer.setIvDownloadResultVisible(false);
            playVideo();
        }

        @Override
        public void onFailure(Bundle params, String desc) {
            // A failure shows the failed-result icon and a toast; no retry and no playback follow.
            videoPlayer.setProgressbarDownloadVisible(false);
            videoPlayer.setIvDownloadResultVisible(true);
            videoPlayer.setIvDownloadResultRes(false);
            ToastUtil.getInstance().showCustomToast(activity, "视频加载失败！", true);
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_fragment_video_play;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                this.dismiss();
                break;
        }
        // Runs after the switch for every click, not only for the close button.
        TrackUtils.trackViewOnClick(v);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Set first so callbacks arriving during or after teardown are ignored; when videoData was
        // never parsed, no player work was started and nothing is cleaned up.
        dismissed = true;
        if (videoData == null) {
            return;
        }
        videoPlayer.playPauseVideoAndAudio();
        videoPlayer.stopVideoAndAudio();

        // Deleting the composed and compound files means a later showing must download or compose
        // them again; the silent video, background and sentence audio stay on disk.
        File composedFile = new File(composedAudioPath);
        if (composedFile.exists()) {
            composedFile.delete();
        }
        deleteFile(composedAudioPath);
        deleteFile(compoundAudioPath);
        deleteFile(compoundVideoPath);
    }

    /**
     * Skips missing files; the result of delete is not checked.
     */
    private void deleteFile(String filePath) {
        File deleteFile = new File(filePath);
        if (deleteFile.exists()) {
            deleteFile.delete();
        }
    }

    /**
     * Runs on the thread started by composeAudio. playTime is the player's total time after
     * integer division by 1000, so 15500 becomes 15, or 0 with no player; ComposeUtil reports back
     * through messageHandler.
     */
    Runnable composeTask = new Runnable() {
        @Override
        public void run() {
            prepareAudioFragments();
            long playTime = videoPlayer == null ? 0 : videoPlayer.getTotalPlayTime(videoPath) / 1000;//秒

            ComposeUtil.getInstance().composeAudio(activity, audioFragments, videoBgPath, composedAudioPath, playTime, false, messageHandler);
        }
    };

    /**
     * Created on the main thread in initEvents, so with the default Handler constructor its
     * messages are handled on the main looper, where playVideo may touch the views.
     */
    class MessageHandler extends Handler {
        WeakReference<VideoPlayDialog> dialogRef;

        public MessageHandler(VideoPlayDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            // Skips all work once the dialog has been collected or dismissed.
            if (dialogRef.get() == null || dialogRef.get().dismissed) {
                return;
            }
            // Only ComposeUtil.FLAG_COMPOSE is handled; its obj carries a Boolean success flag.
            switch (msg.what) {
                case ComposeUtil.FLAG_COMPOSE:
                    boolean success = (Boolean) msg.obj;
                    // On success playVideo runs again and now finds the composed audio; on failure
                    // the video plays with its original sound.
                    if (success) {
                        playVideo();
                    } else {
                        ToastUtil.getInstance().showCustomToast(activity, "音频合成失败，自动为你播放原音", true);
                        videoPlayer.setVideoPath(videoPath);
                        videoPlayer.playStart();
                    }
                    break;
            }
        }
    }

}
