/*
 * Draws a circular progress indicator with four layers: a filled background disc, a full track
 * ring, a clockwise arc starting at the top whose length is progress divided by maxProgress, and
 * the percentage text centred in white. The two-argument constructor reads the colours once from
 * styled attributes. setProgress and setProgressNotInUiThread store the value and request a
 * redraw. onDraw then renders everything with the shared paint and oval, changing the paint's
 * style, width and colour in a fixed order.
 */
package com.lanvifen.race.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanvifen.race.R;
import com.lanvifen.race.utils.LogUtils2;


public class CircleProgressBarTutor extends View {

    Paint paint;
    RectF oval;

    private int maxProgress = 100;
    private int progress = 0;

    /**
     * Ring thickness in pixels; onDraw also insets the oval by half of it so the stroke is not
     * clipped at the view's edges.
     */
    private int progressStrokeWidth = 2;
    private int bgCircle = 0;//背景圆
    private int bgArc = 0xff848484;//画笔画的底层圆弧的颜色
    private int progressAcr = -1;//画笔画的圆弧的颜色

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public CircleProgressBarTutor(Context context) {
        super(context);
        init();
    }

    public CircleProgressBarTutor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by position: index 1 is the disc colour, 0 the track colour and 2
        // the progress arc colour. A default of -1 is the int 0xffffffff, opaque white.
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CircleProgressBar);
        bgCircle = a.getInt(1,0);
        bgArc = a.getInt(0,0xff848484);
        progressAcr = a.getInt(2,-1);
        a.recycle();
        init();
    }

    private void init() {
        oval = new RectF();
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = this.getWidth();
        int height = this.getHeight();
        // Drawing always uses a square of the smaller side anchored at the top-left; a 200x120
        // view draws in its left 120x120.
        if (width != height) {
            int min = Math.min(width, height);
            width = min;
            height = min;
        }

        // With stroke 2 and side 120, the integer half-stroke is 1 and the oval spans 1 to 119, so
        // the centre of the stroke sits one pixel inside the edge.
        oval.left = progressStrokeWidth / 2; // 左上角x
        oval.top = progressStrokeWidth / 2; // 左上角y
        oval.right = width - progressStrokeWidth / 2; // 右下角x
        oval.bottom = height - progressStrokeWidth / 2; // 右下角y
        canvas.drawColor(Color.TRANSPARENT);//设置背景透明

        paint.setAntiAlias(true);// 设置画笔为抗锯齿

        //背景圆
        paint.setColor(bgCircle);
        int wh=width/2;
        // The radius is half the side minus the full stroke width (58 for side 120), which keeps
        // the disc inside the ring.
        canvas.drawCircle(wh,height/2,wh-progressStrokeWidth,paint);

        paint.setStrokeWidth(progressStrokeWidth);// 设置画笔粗细
        paint.setStyle(Paint.Style.STROKE);

        //背景弧线
        paint.setColor(bgArc);
        paint.setColor(getResources().getColor(R.color.tutor_progress_bar_color));
        //oval :指定圆弧的外轮廓矩形区域。
        //startAngle: 圆弧起始角度，单位为度。
        //sweepAngle: 圆弧扫过的角度，顺时针方向，单位为度。
        //useCenter: 如果为True时，在绘制圆弧时将圆心包括在内，通常用来绘制扇形。
        //paint: 绘制圆弧的画板属性，如颜色，是否填充等
        canvas.drawArc(oval, -90, 360, false, paint);

        //进度弧线
        paint.setColor(progressAcr);
        // The sweep is progress / maxProgress * 360 degrees from -90 (twelve o'clock); for
        // example, 25 of 100 gives 90 degrees, ending at three o'clock.
        canvas.drawArc(oval, -90, ((float) progress / (float) maxProgress) * 360, false, paint); //绘制进度圆弧
        paint.setStrokeWidth(1);

        //画内部文字
        String percent=progress+"%";
        // The text size is a quarter of the side. x is shifted left by half the measured width to
        // centre it, and the baseline is dropped by half the size; side 120 gives size 30 and
        // baseline 75.
        int pp=height/4;
        paint.setTextSize(pp); //设置字体大小...
        int w=(int)paint.measureText(percent,0,percent.length());

        paint.setStyle(Style.FILL);
        paint.setColor(Color.WHITE);

        canvas.drawText(percent, wh-w/2,height/2+pp/2,paint);
    }

    /**
     * Uses invalidate, so it must be called on the UI thread; setProgressNotInUiThread uses
     * postInvalidate for other threads.
     */
    public void setProgress(int paramInt) {
        LogUtils2.logError("download","setPopProgress==========4==========>"+paramInt);
        progress = paramInt;
        invalidate();
    }

    public void setProgressNotInUiThread(int progress){
        this.progress = progress;
        this.postInvalidate();
    }
}
