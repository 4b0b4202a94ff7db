package com.lanvifen.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lanvifen.race.activity.MainActivity;
import com.lanvifen.race.activity.thirdpartylogin.OAuthConfirmAct;
import com.lanvifen.race.activity.thirdpartylogin.StuLoginMainAct;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.SchoolEntity;
import com.lanvifen.view.ComposeEditTextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J01 start and consent, J06 student sign-in (jobs.md), against the replacement server; a tall screen shows whole lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class StartChainTest {
    @BeforeClass
    public static void server() throws Exception {
        AppHost.start();
    }

    @Test
    public void j01ConsentLeadsToStudentSignIn() throws Exception {
        Activity splash = AppHost.launch();
        assertTrue(AppHost.await(() -> AppHost.dialog() != null, AppHost.TIMEOUT));
        AppHost.dialog().findViewById(R.id.tv_confirm).performClick();
        AppHost.follow(StuLoginMainAct.class);
        assertTrue(splash.isFinishing());
        assertTrue(AppPrefs.getInstance().isPrivacyAccepted());
        assertTrue(AppHost.await(() -> EkwRaceApp.getInstance().getUserInfoManager() != null, AppHost.TIMEOUT));
    }

    @Test
    public void j06StudentSignsInAndSeesTheirRaces() throws Exception {
        AppHost.consent();
        SchoolEntity school = new SchoolEntity();
        school.schoolId = "1001";
        school.schoolName = "海淀实验小学";
        Intent fromSchoolPicker = new Intent(RuntimeEnvironment.getApplication(), StuLoginMainAct.class).putExtra("schoolInfo", school);
        StuLoginMainAct login = Robolectric.buildActivity(StuLoginMainAct.class, fromSchoolPicker).setup().get();
        assertTrue(AppHost.texts(login).contains("海淀实验小学"));
        ((ComposeEditTextView) login.findViewById(R.id.et_login_name)).setText("zhangsan");
        ((ComposeEditTextView) login.findViewById(R.id.et_login_pwd)).setText("wrong1");
        login.findViewById(R.id.tv_login).performClick();
        assertTrue(AppHost.await(() -> "账号或密码错误".equals(AppHost.toast()), AppHost.TIMEOUT));

        ((ComposeEditTextView) login.findViewById(R.id.et_login_pwd)).setText("stu123");
        login.findViewById(R.id.tv_login).performClick();
        OAuthConfirmAct confirm = AppHost.follow(OAuthConfirmAct.class);
        assertTrue(AppHost.texts(confirm).contains("张三"));
        confirm.findViewById(R.id.btnOAth).performClick();
        MainActivity main = AppHost.follow(MainActivity.class);
        assertTrue(AppPrefs.getInstance().isLoggedIn());
        assertEquals("10001", EkwRaceApp.getInstance().getUid());
        assertTrue(AppHost.await(() -> EkwRaceApp.getInstance().getUserInfoManager().getUserInfo() != null // until the user info arrives
                && "张三".equals(EkwRaceApp.getInstance().getUserInfoManager().getUserInfo().realName), AppHost.TIMEOUT));
        assertTrue(AppHost.texts(main), AppHost.await(() -> AppHost.texts(main).contains("春季英语口语竞赛"), AppHost.TIMEOUT));
        String races = AppHost.texts(main);
        assertTrue(races, races.contains("寒假英语朗读挑战"));
        assertFalse(races, races.contains("四年级单词竞赛"));
    }
}
