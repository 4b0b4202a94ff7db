/*
 * Four-page onboarding pager with a moving dot indicator. initNetwork finds the views first,
 * because initProgressDialog uses them. initProgressDialog builds one full-size ImageView and one
 * dot per guide image and measures the dot spacing once after layout. It moves selectedPoint in
 * step with page scrolling and shows the start button only on the last page. The start button
 * records that the guide was shown and then opens the main screen or the login screen.
 */
package com.lanvifen.race.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.thirdpartylogin.LoginOnlyStuAct;
import com.lanvifen.race.base.BaseNoLoginAct;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.utils.DensityUtils;
import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 简介: 引导页<br />
 */
public class GuideActivity extends BaseNoLoginAct {

    private ViewPager pager;//滑动页面
    private ImageView startButton;//开始按钮
    private LinearLayout pointContainer;//圆点容器
    private ImageView selectedPoint;//被选中的圆点

    /**
     * Dot diameter in pixels, converted from 7 dp.
     */
    int pointSize;//圆点的直径
    /**
     * Pixel distance between the left edges of neighbouring dots; it stays 0 until the first
     * layout pass measures it.
     */
    private int pointSpacing;//两个圆点间的间距

    /**
     * One ImageView per page; the adapter adds and removes these same instances instead of
     * creating views.
     */
    private List<ImageView> pages;//存放页面的集合

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_guide);
        initNetwork();

        initProgressDialog();
    }


    protected void initNetwork() {
        pager = (ViewPager) findViewById(R.id.guide_pager);
        startButton = (ImageView) findViewById(R.id.guide_btn_start);
        pointContainer = (LinearLayout) findViewById(R.id.guide_point_container);
        selectedPoint = (ImageView) findViewById(R.id.guide_point_selected);
    }

    protected void initProgressDialog() {

        //设置头布局
        setupStatusBar();


        //显示图片
        int guideImages[] = new int[]{
                R.mipmap.guide_page_1,
                R.mipmap.guide_page_2,
                R.mipmap.guide_page_3,
                R.mipmap.guide_page_4};


        pointSize = DensityUtils.dp2px(activity, 7.0f);//将圆点的直径转化为像素
        pages = new ArrayList<>();
        for (int i = 0; i < guideImages.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(guideImages[i]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            pages.add(imageView);
            //添加圆点
            View point = new View(this);
            point.setBackgroundResource(R.drawable.guide_point_normal);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pointSize, pointSize);
            // Every dot after the first gets a left margin of one diameter, so with a 14 px dot
            // the left edges sit 28 px apart.
            if (i != 0) {
                params.leftMargin = pointSize;//设置点点点之间的间距
            }
            pointContainer.addView(point, params);//往容器中添加圆点
        }

        //设置
        selectedPoint.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Guards against pages being cleared before the first layout.
                if (pages == null) {
                    return;
                }
                //执行一次就移除监听器
                selectedPoint.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Needs at least two dots; four are always added, e.g. 28 px with 14 px dots.
                pointSpacing = pointContainer.getChildAt(1).getLeft() - pointContainer.getChildAt(0).getLeft();
            }
        });

        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                if (pages != null) {
                    return pages.size();
                }
                return 0;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The stored ImageView is attached directly, which works because destroyItem
                // detaches it before the pager can ask for that position again.
                ImageView view = pages.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are identified by instance, since instantiateItem returns the view itself.
                return view == object;
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            /**
             * 当页面滚动的时候回调该方法
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectedPoint.getLayoutParams();
                // The offset is spacing × (position + offset), rounded by adding 0.5 before
                // truncation, e.g. 28 × 1 + 0.5 × 28 + 0.5 = 42.5 gives 42 px. The cast requires
                // selectedPoint to sit in a RelativeLayout.
                layoutParams.leftMargin = (int) (pointSpacing * position + positionOffset * pointSpacing + 0.5f);
                selectedPoint.setLayoutParams(layoutParams);
            }

            /**
             * 当页面被选中的时候回调该方法
             */
            @Override
            public void onPageSelected(int position) {
                //在最后一页显示状态
                startButton.setVisibility(position == (pages.size() - 1) ? View.VISIBLE : View.GONE);
            }

            /**
             * 当页面的状态被改变的时候
             */
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shown flag is stored before routing, so it is saved whichever screen opens
                // next.
                AppPrefs.getInstance().setLoginGuideShown(true);
                Intent mainIntent;
                if (AppPrefs.getInstance().isLoggedIn()) {
                    mainIntent = new Intent(GuideActivity.this, MainActivity.class);
                    startActivity(mainIntent);
                } else {
                    startActivity(new Intent(activity, LoginOnlyStuAct.class));
                }
                // Finishing keeps Back from returning to the guide.
                finish();
                TrackUtils.trackViewOnClick(v);
            }
        });

    }

    private void setupStatusBar() {
        // Sets a white title bar before switching to full screen.
        this.setTitleBarColor(Color.rgb(255, 255, 255));
        ImmersionBar.with(this)
                .fullScreen(true)
                .init();
    }
}
