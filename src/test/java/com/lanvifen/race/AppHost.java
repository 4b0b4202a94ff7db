package com.lanvifen.race;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.core.storage.SdkPrefs;
import com.lanvifen.ekwplugins.db.CacheDatabase;
import com.lanvifen.ekwplugins.utils.EkCacheManager;
import com.lanvifen.race.activity.login.LoginMainAct;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.http.okhttp.OkHttpUtils;
import com.lanvifen.view.ComposeEditTextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host side of a run on Robolectric: the replacement server, what a device gives and
 * Robolectric does not, the app's own ways in (launcher, consent, sign-in), and waiting for the
 * HTTP callbacks, which OkHttp's threads post to the main looper.
 */
public final class AppHost {
    public static final long TIMEOUT = 20000;
    private static final long STEP = 20;
    private static Activity current;
    /** In place of the crash-report SDK's handler, which ends the test JVM on a stray exception of a background thread. */
    public static final Thread.UncaughtExceptionHandler PRINT = (thread, e) -> e.printStackTrace();

    private AppHost() {
    }

    /** The replacement server (once per JVM; call from @BeforeClass, before the app starts). */
    public static void start() throws Exception {
        server.Server.start();
    }

    /**
     * Before EkwRaceApp.onCreate (TestEkwRaceApp): a device starts each run in a new process, while
     * Robolectric keeps the app's static singletons from the last test, so those built on the last
     * Application start empty again; and a device has an ANDROID_ID.
     */
    static void newProcess(Application app) throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(PRINT);
        Field http = OkHttpUtils.class.getDeclaredField("instance"); // the last test's calls must not answer into this process
        http.setAccessible(true);
        OkHttpUtils last = (OkHttpUtils) http.get(null);
        for (long end = System.currentTimeMillis() + 5000; last != null && last.getOkHttpClient().dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end; ) Thread.sleep(STEP);
        if (last != null) last.getDelivery().removeCallbacksAndMessages(null);
        for (Class<?> type : new Class<?>[]{AppPrefs.class, EkCacheManager.class, CacheDatabase.class, SdkPrefs.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field roots = FileProvider.class.getDeclaredField("sCache"); // the file providers' roots, under the last test's folders
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2e0c1a9b7d4e36");
        current = null;
    }

    /** Idles the main looper as time passes until the condition holds (true) or the time is up (false). */
    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Fails the test unless the condition holds within TIMEOUT. */
    public static void waitFor(BooleanSupplier done) {
        assertTrue("timed out", await(done, TIMEOUT));
    }

    /** The manifest's launcher activity, created and resumed as the launcher starts it. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The next activity of this class the app starts (others started before it are passed over), created and resumed. */
    public static <T extends Activity> T follow(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        assertTrue("not started: " + type.getSimpleName(), await(() -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) return (next[0] = intent) != null;
            }
            return false;
        }, TIMEOUT));
        T activity = Robolectric.buildActivity(type, next[0]).setup().get();
        current = activity;
        return activity;
    }

    public static Activity current() {
        return current;
    }

    /** Privacy accepted and the SDKs started, as the consent dialog does; returns once the background init has made the managers. */
    public static void consent() {
        AppPrefs.getInstance().setPrivacyAccepted(true);
        EkwRaceApp.getInstance().afterAgreePrivacy();
        assertTrue(await(() -> EkwRaceApp.getInstance().getUserInfoManager() != null && EkwRaceApp.getInstance().getRecorder() != null, TIMEOUT));
        Thread.setDefaultUncaughtExceptionHandler(PRINT);
    }

    /** Signs a seeded account in on the phone sign-in screen, as a user does; returns once its user info has arrived. */
    public static void signIn(String phone, String password) {
        LoginMainAct login = Robolectric.buildActivity(LoginMainAct.class).setup().get();
        ((ComposeEditTextView) login.findViewById(R.id.et_login_phone)).setText(phone);
        ((ComposeEditTextView) login.findViewById(R.id.et_login_pwd)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
        assertTrue("not signed in: " + toast(), await(() -> {
            UserInfoEntity info = EkwRaceApp.getInstance().getUserInfoManager().getUserInfo();
            return AppPrefs.getInstance().isLoggedIn() && info != null && phone.equals(info.phone);
        }, TIMEOUT));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The text of the latest toast (the app's own toasts show a TextView). */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** The latest dialog, if it is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts on screen, one a line: the activity's, then those of a showing dialog. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        if (dialog() != null) texts(dialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** A PNG of the screen under target/screenshots: the activity, dimmed under a showing dialog (run in NATIVE graphics mode). */
    public static File capture(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        int width = activity.getResources().getDisplayMetrics().widthPixels, height = activity.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(activity.getWindow().getDecorView(), canvas, new WindowManager.LayoutParams(), width, height);
        if (dialog() != null) {
            canvas.drawColor(0x99000000);
            draw(dialog().getWindow().getDecorView(), canvas, dialog().getWindow().getAttributes(), width, height);
        }
        File file = new File("target/screenshots", name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void draw(View root, Canvas canvas, WindowManager.LayoutParams params, int width, int height) {
        root.measure(spec(params.width, width), spec(params.height, height));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Rect place = new Rect();
        Gravity.apply(params.gravity == 0 ? Gravity.CENTER : params.gravity, root.getMeasuredWidth(), root.getMeasuredHeight(), new Rect(0, 0, width, height), place);
        canvas.save();
        canvas.translate(place.left, place.top);
        root.draw(canvas);
        canvas.restore();
    }

    private static int spec(int size, int screen) {
        return size > 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(screen, size == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
    }
}
