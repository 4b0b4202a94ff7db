package stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import base.common.net.codec.ResponseCodec;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.tencent.bugly.crashreport.CrashReport;
import com.textinput.filter.chars.CharFilter;
import com.youth.banner.Banner;
import com.youth.banner.loader.ImageLoader;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgePagerTitleView;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The stand-ins for the face SDK, the response codec, the input filter, the tab indicator, the banner and Bugly. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OtherStandInsTest {
    static final List<String> calls = new ArrayList<>();

    public static class FaceScreen extends FaceLivenessActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setState("2");
        }

        @Override
        protected void faceCollectSuccess(String errorCode, HashMap<String, String> imageMap) {
            File file = bestImage(getCacheDir().getPath() + "/face", "best.jpg", imageMap);
            calls.add("success " + file.length());
        }

        @Override
        protected void faceCollectFailure(String code, String reason) {
            super.faceCollectFailure(code, reason);
            calls.add("failure " + code + " " + reason);
            new WeakHandler(this).postDelayed(this::finish, 2000);
        }
    }

    @Test
    public void faceScreenCapturesAFaceAfterItShowsAndReportsFailuresWithItsState() throws Exception {
        calls.clear();
        FaceScreen screen = Robolectric.buildActivity(FaceScreen.class).setup().get();
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("success ") && !calls.get(0).equals("success 0"));

        HashMap<String, String> images = new HashMap<>();
        images.put("bestImage0", Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP));
        File written = screen.bestImage(screen.getCacheDir().getPath(), "x.jpg", images);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(written.toPath()));

        screen.onLivenessCompletion(FaceStatusEnum.Error_Timeout, "timeout", new HashMap<>());
        assertEquals("failure 2 failure_collect", calls.get(1));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void responseCodecUnwrapsTheEnvelope() throws Exception {
        assertEquals("{\"coastTime\":\"3\"}", ResponseCodec.decode("{\"status\":0,\"data\":{\"coastTime\":\"3\"}}"));
        assertEquals("[1]", ResponseCodec.decode("{\"status\":\"0\",\"data\":[1]}"));
        assertEquals("", ResponseCodec.decode("{\"status\":0}"));
        try {
            ResponseCodec.decode("{\"status\":1,\"data\":{\"intent\":10000,\"errlog\":\"expired\",\"err_msg\":\"x\"}}");
            fail();
        } catch (ResponseCodec.DecodeException e) {
            assertEquals("expired", e.reason);
        }
        try {
            ResponseCodec.decode("<html>");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void charFilterBlocksEmojiSymbolsAndSpaces() {
        for (char c : "😀☺ \t\u200b".toCharArray()) {
            assertTrue("blocked " + (int) c, CharFilter.isBlocked(c));
        }
        for (char c : "aZ09!@#._中".toCharArray()) {
            assertFalse("allowed " + c, CharFilter.isBlocked(c));
        }
    }

    @Test
    public void tabTitlesFollowThePagerAndTheBannerTurnsAndReportsClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ColorTransitionPagerTitleView> titles = new ArrayList<>();
        CommonNavigator navigator = new CommonNavigator(activity);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                ColorTransitionPagerTitleView title = new ColorTransitionPagerTitleView(context);
                title.setSelectedColor(Color.BLACK);
                title.setNormalColor(Color.GRAY);
                titles.add(title);
                BadgePagerTitleView badge = new BadgePagerTitleView(context);
                badge.setInnerPagerTitleView(title);
                return badge;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                return new LinePagerIndicator(context);
            }
        });
        MagicIndicator indicator = new MagicIndicator(activity, null);
        indicator.setNavigator(navigator);
        assertEquals(2, navigator.getTitleContainer().getChildCount());
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        ViewPagerHelper.bind(indicator, pager);
        assertEquals(Color.BLACK, titles.get(0).getCurrentTextColor());
        pager.setCurrentItem(1);
        assertEquals(Color.GRAY, titles.get(0).getCurrentTextColor());
        assertEquals(Color.BLACK, titles.get(1).getCurrentTextColor());

        List<Object> shown = new ArrayList<>();
        List<Integer> clicked = new ArrayList<>();
        Banner banner = new Banner(activity, null);
        activity.setContentView(banner);
        banner.setImages(Arrays.asList("a.png", "b.png", "c.png")).setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                shown.add(path);
            }
        }).setDelayTime(3000).setOnBannerListener(clicked::add).start();
        assertEquals(Arrays.asList("a.png", "b.png", "c.png"), shown);
        ViewPager bannerPager = (ViewPager) banner.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, bannerPager.getCurrentItem());
        bannerPager.getChildAt(0).performClick();
        assertEquals(1, clicked.size());
    }

    @Test
    public void buglyStartsOnTheJvm() {
        Context context = Robolectric.buildActivity(Activity.class).setup().get().getApplicationContext();
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false);
        CrashReport.setAppChannel(context, "official");
    }
}
