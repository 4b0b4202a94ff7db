/*
 * An ImageView that paints a circular progress ring over its image and animates the ring with a
 * CountDownTimer. The ring is an arc that starts at the top, runs clockwise and sweeps
 * progress/maxProgress of a full circle. Its colour comes from the styleType attribute. The three
 * start methods share one countDownTimer field: each cancels any running timer, resets progress to
 * 0 and ticks about 100 times. At the end each resets progress to 0 and notifies its caller
 * through a Handler message or a listener. stopCountDown runs the current timer's finish work at
 * once.
 */
package com.lanvifen.race.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanvifen.race.R;
import com.lanvifen.race.utils.DensityUtils;

/**
 * 自定义进度条
 */
public class PlayerProgressBar extends ImageView {
    private int maxProgress = 100;
    private int progress = 0;
    private int strokeWidth = 6;

    private int duration;
    private CountDownTimer countDownTimer;
    private int percent = 0;
    /**
     * Bounds for the ring, allocated once in the constructor so onDraw creates no new RectF.
     */
    RectF oval;
    Paint paint;
    private Handler handler;
    private String styleType;
    /**
     * Boxed into msg.obj when the recording countdown finishes.
     */
    private boolean finishFlag;

    public PlayerProgressBar(Context context) {
        super(context);
        oval = new RectF();
        paint = new Paint();
    }

    public PlayerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        oval = new RectF();
        paint = new Paint();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PlayerProgressBar);
        // Index 0 is the first attribute of the PlayerProgressBar styleable. getString gives null
        // when the attribute is unset, and onDraw then uses the default colour.
        styleType = arr.getString(0);
        arr.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int defaultWidth = getWidth();
        int defaultHeight = getHeight();

        // The ring is drawn in a square whose side is the shorter view side, anchored at top-left;
        // for example, a 120x80 view gives an 80x80 square.
        if (defaultWidth != defaultHeight) {
            defaultWidth = Math.min(defaultWidth, defaultHeight);
            defaultHeight = defaultWidth;
        }

        int margin = DensityUtils.dp2px(getContext(), 2f);

        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        canvas.drawColor(Color.TRANSPARENT);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        // Worked example: with strokeWidth 6, the oval runs from 3 to side-3. targetF is 3 + 0.5 =
        // 3.5, so marginInt becomes 3. That is multiplied by the 2dp margin (4 px at density 2),
        // giving a 12 px inset on every side.
        oval.set(strokeWidth / 2, strokeWidth / 2, defaultWidth - strokeWidth / 2, defaultHeight - strokeWidth / 2);
        float targetF = strokeWidth / 2 + 0.5f;
        int marginInt = (int) targetF;
        marginInt = margin * marginInt;
        oval.inset(marginInt, marginInt);

        // "ek" only changes the colour. "exam" first draws a full light-grey track, then switches
        // to blue for the progress arc. Any other value, or null, uses light blue.
        if ("ek".equals(styleType)) {
            paint.setColor(Color.rgb(213, 253, 209));
        } else if ("exam".equals(styleType)) {
            paint.setColor(Color.rgb(245, 245, 245));
            canvas.drawArc(oval, -90, 360, false, paint);
            paint.setColor(Color.rgb(5, 180, 230));

        }else{
            paint.setColor(Color.rgb(136, 229, 255));
        }
        // The float division keeps fractions; for example, progress 25 of 100 sweeps 90 degrees
        // clockwise from 12 o'clock, which is -90.
        canvas.drawArc(oval, -90, ((float) progress / maxProgress) * 360, false, paint);
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * postInvalidate lets a background thread request the redraw. setProgress uses invalidate,
     * which must be called on the UI thread.
     */
    public void setProgressNotInUiThread(int progress) {
        this.progress = progress;
        this.postInvalidate();
    }

    /**
     * 开始倒计时 -- 跟录音相关的
     *
     * @param duration 录音时长
     */
    public void setPlayRecordDuration(int duration){
        // A duration of zero or less keeps the one from the previous call.
        if (duration > 0) {
            this.duration = duration;
        }
        try {
            percent = 0;
            setProgress(percent);
            if (null != countDownTimer) {
                countDownTimer.cancel();
            }
            // The tick interval is one hundredth of the duration; 3000 ms ticks every 30 ms.
            countDownTimer = new CountDownTimer(this.duration, this.duration / 100) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // 等差计算
                    percent = (int) (((float) PlayerProgressBar.this.duration - millisUntilFinished) / PlayerProgressBar.this.duration * 100);
                    // Example: with 3000 ms total and 1200 ms left, (3000-1200)/3000*100 gives 60,
                    // which draws a 216-degree arc at the default max of 100.
                    setProgress(percent);
                }

                @Override
                public void onFinish() {
                    percent = 0;
                    setProgress(percent);
                    Message msg = new Message();
                    // Message code 135 is sent when the recording countdown ends, with finishFlag
                    // in obj. The message is dropped when no handler is set.
                    msg.what = 135;
                    msg.obj = finishFlag;
                    if (null != handler) {
                        handler.sendMessage(msg);
                    }
                }
            };
            countDownTimer.start();
        } catch (Exception e) {}
    }
    /**
     * 开始倒计时
     *
     * @param duration
     */
    public void startCountDown(Handler handler, int duration, boolean flag) {
        percent = 0;
        // Durations under 1500 ms are raised to 1500, so the tick interval is at least 15 ms.
        if (duration < 1500) {
            duration = 1500;
        }
        setProgress(percent);
        // total is an effectively final copy of the clamped duration, so the anonymous timer can
        // capture it. The parameter itself is reassigned and cannot be captured.
        int total = duration;
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(duration, duration / 100) {

            @Override
            public void onTick(long millisUntilFinished) {
                // 等差计算
                percent = (int) (((float) total - millisUntilFinished) / total * 100);
                setProgress(percent);
            }

            @Override
            public void onFinish() {
                percent = 0;
                setProgress(percent);
                // After finishing, the image is reset to ks_record.
                PlayerProgressBar.this.setImageResource(R.mipmap.ks_record);
                Message msg = new Message();
                msg.what = 138;
                msg.obj = flag;
                // The handler is used without a null check, so callers must pass one. Message code
                // 138 carries the flag passed in.
                handler.sendMessage(msg);
            }
        };
        countDownTimer.start();
    }

    /**
     * 开始倒计时
     *
     * @param duration
     */
    public void startCountDownWithListener(int duration, CountDownFinishListener finishListener) {
        percent = 0;
        if (duration < 1500) {
            duration = 1500;
        }
        setProgress(percent);
        int total = duration;
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(duration, duration / 100) {

            @Override
            public void onTick(long millisUntilFinished) {
                // 等差计算
                percent = (int) (((float) total - millisUntilFinished) / total * 100);
                setProgress(percent);
            }

            @Override
            public void onFinish() {
                percent = 0;
                setProgress(percent);
                PlayerProgressBar.this.setImageResource(R.mipmap.ks_record);
                // The listener must be non-null. It is called after the progress reset and the
                // image swap.
                finishListener.onFinished();
            }
        };
        countDownTimer.start();
    }

    public void stopCountDown() {
        if (null != countDownTimer) {
            // Calling onFinish directly runs the finish work of whichever start method built the
            // timer: progress reset, image change, and message or listener call. cancel then stops
            // further ticks. Clearing the field makes a second stop only reset progress.
            countDownTimer.onFinish();
            countDownTimer.cancel();
            countDownTimer = null;
        }
        percent = 0;
        setProgress(percent);
    }

    public interface CountDownFinishListener {
        void onFinished();
    }
}
