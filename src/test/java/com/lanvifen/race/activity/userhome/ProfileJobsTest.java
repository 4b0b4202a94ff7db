/*
 * Robolectric tests of the profile flows reached from the me tab. Each test signs in through
 * AppHost, opens MainActivity on its me tab or an activity directly, and drives the grade picker
 * dialog, school search, copy button or avatar crop. A finished child's result code and intent are
 * handed to its parent by hand with receiveResult. The outcome is checked both on screen and on
 * the user held by the user-info manager.
 */
package com.lanvifen.race.activity.userhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanvifen.race.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvifen.race.AppHost;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.MainActivity;
import com.lanvifen.race.customview.dialog.ClassChooseDialog;
import com.lanvifen.race.entity.LocationEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.view.ComposeEditTextView;
import com.lanvifen.view.ComposeItemView;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The profile from the me tab (edit, school search, personal info, avatar) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.start();
    }

    /**
     * Runs before every test, so each starts with consent given; sign-in is left to the test.
     */
    @Before
    public void consent() {
        AppHost.consent();
    }

    /** The main screen on its "me" tab, as a user picks it. */
    static MainActivity meTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_main_me).performClick();
        return main;
    }

    static UserInfoEntity user() {
        return EkwRaceApp.getInstance().getUserInfoManager().getUserInfo();
    }

    /**
     * ComposeItemView has its own getText returning a String; any other id must be a TextView, or
     * the cast fails.
     */
    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof ComposeItemView ? ((ComposeItemView) view).getText() : ((TextView) view).getText().toString();
    }

    /** Picks a period and a grade in the showing picker and confirms. */
    static void pickGrade(int period, int grade) {
        // A one-slot array lets the wait lambda keep the picker it found, since a lambda cannot
        // assign a local.
        ViewGroup[] picker = new ViewGroup[1];
        // Waits until the dialog's content root has three children. Child 2 holds two lists,
        // periods then grades, and child 0's third child is the confirm button. Each index is
        // passed as both position and id, with no item view; 1 and 1 give 初中初二 in the first test.
        waitFor(() -> AppHost.dialog() != null && (picker[0] = (ViewGroup) ((ViewGroup) AppHost.dialog().findViewById(android.R.id.content)).getChildAt(0)).getChildCount() == 3);
        ((ListView) ((ViewGroup) picker[0].getChildAt(2)).getChildAt(0)).performItemClick(null, period, period);
        ((ListView) ((ViewGroup) picker[0].getChildAt(2)).getChildAt(1)).performItemClick(null, grade, grade);
        ((ViewGroup) picker[0].getChildAt(0)).getChildAt(2).performClick();
    }

    /**
     * The key goes into the etSearch box nested in the search widget, not into the widget itself.
     */
    static void search(UserSearchSchoolAct search, String key) {
        ((EditText) search.findViewById(R.id.search_school_view).findViewById(R.id.etSearch)).setText(key);
    }

    /**
     * Data sits one place down in the adapter: with one school found it is at position 1, and with
     * three the last is at position 3.
     */
    static SuperBaseAdapter<?> schools(UserSearchSchoolAct search) {
        return (SuperBaseAdapter<?>) ((RecyclerView) search.findViewById(R.id.search_recycle_view)).getAdapter();
    }

    @Test
    public void editProfileWithASchoolFoundBySearchAndAGradeFromThePicker() {
        AppHost.signIn("13800000011", "abc123");
        MainActivity main = meTab();
        assertEquals("周八 海淀实验小学 五年级1班", text(main, R.id.tv_user_name) + " " + text(main, R.id.tv_user_school));
        main.findViewById(R.id.item_user_info).performClick();
        UserInfoAct info = AppHost.follow(UserInfoAct.class);
        assertEquals("海淀实验小学 小学五年级", text(info, R.id.cv_info_school) + " " + text(info, R.id.cv_info_grade));
        ((ComposeEditTextView) info.findViewById(R.id.et_info_name)).setText("周小八");
        // A new name is set first, then period 1 and grade 1, which shows as 初中初二.
        info.findViewById(R.id.cv_info_grade).performClick();
        pickGrade(1, 1);
        info.findViewById(R.id.cv_info_school).performClick();
        UserSearchSchoolAct search = AppHost.follow(UserSearchSchoolAct.class);
        // 二中 matches exactly one school, which is tapped at adapter position 1.
        search(search, "二中");
        waitFor(() -> schools(search).getDataCount() == 1);
        ((RecyclerView) search.findViewById(R.id.search_recycle_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Choosing a school finishes the search, and its result is fed back to the info screen by
        // hand.
        assertTrue(search.isFinishing());
        shadowOf(info).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("海淀第二中学 初中初二", text(info, R.id.cv_info_school) + " " + text(info, R.id.cv_info_grade));
        // Submitting saves and finishes with result code 133 and a success toast.
        info.findViewById(R.id.tv_submit).performClick();
        waitFor(info::isFinishing);
        assertEquals("保存成功~ 133", AppHost.toast() + " " + shadowOf(info).getResultCode());
        // The saved grade is 初二, while the class name stays 1班.
        assertEquals("周小八 海淀第二中学 初二 1班", user().realName + " " + user().region.schoolName + " " + user().grade.gradeName + " " + user().region.yxClassName);
        // The me tab is handed 133 too; afterwards it shows the new name and school, but the class
        // line is still the old 五年级1班.
        shadowOf(main).receiveResult(info.getIntent(), 133, new Intent());
        assertEquals("周小八 海淀第二中学 五年级1班", text(main, R.id.tv_user_name) + " " + text(main, R.id.tv_user_school));
        ConfirmInfoActivity confirm = Robolectric.buildActivity(ConfirmInfoActivity.class).setup().get();
        confirm.findViewById(R.id.cv_info_class).performClick(); // the class picker reads the class id the save cleared
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ClassChooseDialog);
        RecyclerView classes = ShadowDialog.getLatestDialog().findViewById(R.id.rv_class);
        waitFor(() -> classes.getChildCount() > 0);
    }

    @Test
    public void saveWaitsForNameSchoolAndGradeAndTheSearchShowsEmptyLastPageAndNoNetwork() {
        AppHost.signIn("13800000015", "abc123");
        // 13800000015 has no school or grade, so both rows show their prompts and submit starts
        // disabled.
        UserInfoAct info = Robolectric.buildActivity(UserInfoAct.class).setup().get();
        View submit = info.findViewById(R.id.tv_submit);
        assertEquals("请选择所在学校 请选择所在年级 false", text(info, R.id.cv_info_school) + " " + text(info, R.id.cv_info_grade) + " " + submit.isEnabled());
        ((ComposeEditTextView) info.findViewById(R.id.et_info_name)).setText("欧阳钱七欧阳钱七欧阳钱七");
        // The name box keeps only the first ten characters: twelve are typed, and 欧阳钱七欧阳钱七欧阳
        // remains.
        assertEquals("欧阳钱七欧阳钱七欧阳", ((ComposeEditTextView) info.findViewById(R.id.et_info_name)).getText());
        info.findViewById(R.id.cv_info_grade).performClick();
        pickGrade(0, 2);
        // A grade alone is not enough; submit stays off until a school is chosen too.
        assertFalse(submit.isEnabled());

        info.findViewById(R.id.cv_info_school).performClick();
        UserSearchSchoolAct search = AppHost.follow(UserSearchSchoolAct.class);
        // A key with no match shows the empty view.
        search(search, "不存在的学校");
        waitFor(() -> search.findViewById(R.id.ll_empty_view).getVisibility() == View.VISIBLE);
        search(search, "");
        LocationEntity here = new LocationEntity();
        here.province = here.city = "北京市";
        here.district = "朝阳区";
        here.country = "中国";
        // Setting a location in 朝阳区 before searching puts that district's school first among the
        // three results.
        EkwRaceApp.getInstance().setLocation(here);
        search(search, "小学");
        waitFor(() -> schools(search).getDataCount() == 3 && search.findViewById(R.id.ll_empty_view).getVisibility() == View.GONE);
        RecyclerView found = search.findViewById(R.id.search_recycle_view);
        assertEquals("朝阳外国语小学", ((TextView) found.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.info_text)).getText().toString()); // the district's school first
        // Loading more past the last page raises a toast and leaves the three schools as they
        // were.
        search.onLoadMore(search.findViewById(R.id.search_recycle_view));
        waitFor(() -> "没有更多学校了".equals(AppHost.toast()));
        // Position 3 is the third school, 西湖小学; once it is fed back, name, school and grade are
        // all set, and submit turns on.
        assertEquals(3, schools(search).getDataCount());
        ((RecyclerView) search.findViewById(R.id.search_recycle_view)).findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(info).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("西湖小学 true", text(info, R.id.cv_info_school) + " " + submit.isEnabled());

        UserSearchSchoolAct offline = Robolectric.buildActivity(UserSearchSchoolAct.class).setup().get();
        // A fresh search screen with no active network shows the no-network view and hides the
        // list once a key is typed.
        shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search(offline, "西湖");
        assertEquals(View.VISIBLE, offline.findViewById(R.id.ll_net_view).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.search_list_ll).getVisibility());
    }

    @Test
    public void personalInfoShowsTheProfileAndTheBoundStudentAndCopiesThem() {
        AppHost.signIn("13800000001", "abc123");
        // Personal info is reached through the settings screen.
        meTab().findViewById(R.id.item_user_setting).performClick();
        AppHost.follow(UserSettingAct.class).findViewById(R.id.item_user_information).performClick();
        UserInformationAct personal = AppHost.follow(UserInformationAct.class);
        // The copy button puts one text on the clipboard: a label and value per line for the
        // profile, then a second block for the bound student.
        personal.findViewById(R.id.tv_copy).performClick();
        assertEquals("复制成功", AppHost.toast());
        ClipboardManager clipboard = (ClipboardManager) personal.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("头像：https://cdn.app-host.example/avatar/10001.jpg\n姓名：张三\n学校：海淀实验小学\n年级：小学五年级\n蓝鲸号：zhangsan\n"
                + "蓝鲸学生姓名：张三\n蓝鲸学生地区：北京市北京市海淀区\n蓝鲸学生学校：海淀实验小学\n蓝鲸学生年级：五年级\n蓝鲸学生班级：五年级3班",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Signing in as another account in the same test replaces the user. With no avatar, name,
        // school or grade, the copy holds only the four profile lines, and the student section is
        // hidden.
        AppHost.signIn("13800000015", "abc123");
        UserInformationAct unbound = Robolectric.buildActivity(UserInformationAct.class).setup().get();
        unbound.findViewById(R.id.tv_copy).performClick();
        assertEquals("头像：未设置\n姓名：\n学校：\n年级：", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, unbound.findViewById(R.id.student_account).getVisibility());
    }

    @Test
    public void aNewAvatarIsPickedCroppedUploadedAndShown() throws Exception {
        AppHost.signIn("13800000011", "abc123");
        MainActivity main = meTab();
        // The avatar opens a chooser dialog whose album option starts a pick for a result.
        main.findViewById(R.id.iv_avatar).performClick();
        AppHost.dialog().findViewById(R.id.user_avatar_photo_album).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked photo is a 600 by 400 blue JPEG at quality 90, written into the cache and
        // returned as a file Uri.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        UserClippingImageActivity clip = AppHost.follow(UserClippingImageActivity.class);
        // Confirming the crop writes avatar.jpg and returns its path as result_path.
        clip.findViewById(R.id.clip_confirm_tv).performClick();
        String path = shadowOf(clip).getResultIntent().getStringExtra("result_path");
        assertTrue(path.endsWith("avatar.jpg") && new File(path).length() > 0);
        // The crop result goes back to the main screen to be uploaded; the wait ends when
        // portraitUrl matches the portrait path for user 10011 with a numeric suffix.
        shadowOf(main).receiveResult(clip.getIntent(), Activity.RESULT_OK, shadowOf(clip).getResultIntent());
        waitFor(() -> user().portraitUrl.matches("https://cdn.app-host.example/raceapp/portrait/10011_\\d+\\.jpg"));

    }
}
