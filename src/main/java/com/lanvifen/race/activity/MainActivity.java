/*
 * Hosts three tab fragments in one container and switches them by hiding and showing. onCreate
 * reuses fragments the FragmentManager restored by tag or creates missing ones, hides all in one
 * synchronous commit, then checks a radio button whose listener shows the chosen tab. refresh
 * rebuilds the race tab when the app's identity has changed and asks the me tab to redraw user
 * info. A "flush" URL in the launching or new intent opens a web page on top.
 */
package com.lanvifen.race.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.course.CourseFragment;
import com.lanvifen.race.activity.racehome.RaceMainFragment;
import com.lanvifen.race.activity.userhome.UserHomeMainFragment;
import com.lanvifen.race.base.NetWorkAct;
import com.lanvifen.race.config.AppConfig;
import com.lanvifen.race.datamanager.UserInfoManager;
import com.gyf.immersionbar.ImmersionBar;

/**
 * 主页: the race, course and "me" tabs, switched with show/hide so each keeps its state. The tabs
 * send their requests through this activity.
 */
public class MainActivity extends NetWorkAct implements RadioGroup.OnCheckedChangeListener {
    /**
     * Serve as fragment tags and, for course and me, as the "tag" argument; index 0 is race, 1
     * course, 2 me, matching switchTab.
     */
    private static final String[] TAGS = {"race", "course", "me"};
    private final Fragment[] tabs = new Fragment[TAGS.length];
    /**
     * -1 means no tab shown yet, so the first switchTab has nothing to hide.
     */
    private int currentTab = -1;
    /**
     * The race tab reads the identity once when it is made, so it is made again when the identity
     * changes, e.g. when the user info of a fresh sign-in arrives.
     */
    private String raceIdentity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ImmersionBar.with(this).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).navigationBarColor(R.color.white).init();
        raceIdentity = EkwRaceApp.getInstance().getIdentity();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < TAGS.length; i++) {
            tabs[i] = manager.findFragmentByTag(TAGS[i]);
            if (tabs[i] == null) {
                tabs[i] = i == 0 ? RaceMainFragment.getInstance(TAGS[i]) : withTag(i == 1 ? new CourseFragment() : new UserHomeMainFragment(), TAGS[i]);
                transaction.add(R.id.fl_main, tabs[i], TAGS[i]);
            }
            transaction.hide(tabs[i]);
        }
        // commitNow applies the adds and hides at once, so every tab is attached and hidden before
        // the first switchTab shows one.
        transaction.commitNow();
        RadioGroup tabGroup = findViewById(R.id.rg_main_tab);
        tabGroup.setOnCheckedChangeListener(this);
        // Back from signing in for "my courses", the course tab opens on that page.
        tabGroup.check(AppConfig.switchToMyCourse ? R.id.rb_main_course : R.id.rb_main_race);
        openFlush(getIntent());
    }

    private static Fragment withTag(Fragment fragment, String tag) {
        Bundle args = new Bundle();
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openFlush(intent);
    }

    /**
     * The splash ad's target, handed on by FlushActivity.
     */
    private void openFlush(Intent intent) {
        String flush = intent == null ? null : intent.getStringExtra("flush");
        if (!TextUtils.isEmpty(flush)) {
            startActivity(new Intent(this, CommonWebAct.class).putExtra("url", flush));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the race or course button selects index 2, the me tab.
        switchTab(checkedId == R.id.rb_main_race ? 0 : checkedId == R.id.rb_main_course ? 1 : 2);
    }

    public void switchTab(int index) {
        // Re-selecting the current tab commits nothing.
        if (index == currentTab) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTab >= 0) {
            transaction.hide(tabs[currentTab]);
        }
        // Allowing state loss lets a switch after onSaveInstanceState go through instead of
        // throwing.
        transaction.show(tabs[index]).commitAllowingStateLoss();
        currentTab = index;
    }

    @Override
    public void refresh(UserInfoManager userInfoManager) {
        // getIdentity must not return null here, since equals is called on it. The me tab is
        // assumed to be the UserHomeMainFragment created or restored under tag "me".
        String identity = EkwRaceApp.getInstance().getIdentity();
        // E.g. raceIdentity "a" and a new identity "b" rebuild the race tab; an unchanged identity
        // keeps it.
        if (!identity.equals(raceIdentity)) {
            raceIdentity = identity;
            Fragment race = RaceMainFragment.getInstance(TAGS[0]);
            // Removing and re-adding under the same tag in one transaction keeps findFragmentByTag
            // pointing at the new fragment; it stays hidden unless the race tab is the one
            // showing.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().remove(tabs[0]).add(R.id.fl_main, race, TAGS[0]);
            if (currentTab != 0) {
                transaction.hide(race);
            }
            transaction.commitAllowingStateLoss();
            tabs[0] = race;
        }
        ((UserHomeMainFragment) tabs[2]).showUserInfo();
    }
}
