/*
 * Lets a user pick a grade before continuing. A grade list is requested as request 115 and its
 * period-to-grade tree is flattened into one grid. Tapping an item with a grade id selects it and
 * enables the next button. The next button posts the chosen periodId and gradeId as request 116,
 * whose reply is saved as the user info before the screen closes. The back key is swallowed, so
 * the only way out is a successful submit.
 */
package com.lanvifen.race.activity.login;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.adapter.LoginSelectGradeAdapter;
import com.lanvifen.race.base.BaseNoLoginAct;
import com.lanvifen.race.base.NetWorkAct;
import com.lanvifen.race.entity.LoginSelectGradeEntity;
import com.lanvifen.race.entity.PeriodEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.http.NetErrorUtils;
import com.lanvifen.race.utils.ViewAnimUtil;
import com.lanvifen.utils.JsonUtil;
import com.lanvifen.utils.StringUtils;
import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.List;

public class LoginSelectGradeAct extends BaseNoLoginAct implements View.OnClickListener,
        AdapterView.OnItemClickListener, NetWorkAct.ReqCallback {
    private GridView gradeGridView;
    private LoginSelectGradeAdapter gradeAdapter;
    private TextView nextBtn;
    /**
     * Set by onItemClick; it stays null until a tap on an item with a non-empty grade id, and
     * submitGrade does nothing while it is null.
     */
    private LoginSelectGradeEntity selectedGrade;
    /**
     * Holds the flattened list from request 115; it is null until that reply parses, and
     * onItemClick uses it for its bounds check.
     */
    private ArrayList<LoginSelectGradeEntity> periodGrades;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login_select_grade);

        // Does nothing.
        initProgressDialog();
        // Despite its name, only looks up the views, which must exist before bindListeners
        // registers listeners on them.
        initNetwork();
        bindListeners();
        loadGradeData();
    }

    private void initNetwork() {
        gradeGridView = findViewById(R.id.grid_view_grade);
        nextBtn = findViewById(R.id.btn_commit);
    }

    private void bindListeners() {
        gradeGridView.setOnItemClickListener(this);
        nextBtn.setOnClickListener(this);
        ViewAnimUtil.addPressScaleEffect(nextBtn);
        nextBtn.setEnabled(false);
    }

    private void loadGradeData() {
        setStatusBarColor();
        // Request 115 takes no parameters; its reply fills the adapter created below.
        reqPostParams("https://api.service.example/public/getgradelist", new String[]{}, new String[]{}, 115, this, true);
        gradeAdapter = new LoginSelectGradeAdapter(activity);
        gradeGridView.setAdapter(gradeAdapter);
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).init();
    }

    private void initProgressDialog() {}


    private void setStatusBarColor() {
        setTitleBarColor(Color.rgb(255, 255, 255));
    }

    @Override
    public void onReqSuccess(String result, int requestID) {
        switch (requestID) {
            case 115:
                // If the reply fails to parse as a list, the grid keeps its current contents.
                List<PeriodEntity> periods = JsonUtil.fromJsonList(result, PeriodEntity.class);
                if (periods != null) {
                    periodGrades = convertToGradeEntities(periods);
                    gradeAdapter.setData(periodGrades);
                }
                break;
            case 116:
                // The activity finishes after request 116 even when the reply fails to parse; user
                // info is saved only when parsing succeeds.
                UserInfoEntity entity = JsonUtil.fromJson(result, UserInfoEntity.class);
                if (entity != null) {
                    EkwRaceApp.getInstance().getUserInfoManager().saveUserInfo(entity);
                }
                finish();
                break;
        }
    }

    @Override
    public void onReqFailure(int requestID, String errorMsg, int statusCode) {
        NetErrorUtils.showFailureResult(requestID, activity, errorMsg, true);
    }

    /**
     * 把期分为年级下的二级列表数据， 转换为年级的一维列表数据。
     */
    private ArrayList<LoginSelectGradeEntity> convertToGradeEntities(List<PeriodEntity> periods) {
        // Each grade with a non-blank id becomes one flat entry carrying its period id and name,
        // in source order. For example, period P1 with grades G1, blank and G3 yields two entries,
        // both tagged P1.
        ArrayList<LoginSelectGradeEntity> grades = new ArrayList<>();
        for (PeriodEntity period : periods) {
            String periodId = period.periodId;
            String periodName = period.periodName;
            List<PeriodEntity.GradeEntity> periodGrades = period.grade;
            // Periods with no grade list add nothing.
            if (periodGrades != null) {
                for (PeriodEntity.GradeEntity gradeEntity : periodGrades) {
                    LoginSelectGradeEntity g = new LoginSelectGradeEntity();
                    String gradeId = gradeEntity.gradeId;
                    // A grade with a blank id is dropped, so list positions need not match the
                    // source tree.
                    if (!StringUtils.isBlank(gradeId)) {
                        g.periodId = periodId;
                        g.periodName = periodName;
                        g.gradeId = gradeId;
                        g.gradeName = gradeEntity.gradeName;
                        grades.add(g);
                    }
                }
            }
        }
        return grades;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores taps before the data has loaded or at positions outside the flattened list.
        if (StringUtils.isNotEmpty(periodGrades) && position >= 0 && position < periodGrades.size()) {
            selectedGrade = (LoginSelectGradeEntity) parent.getAdapter().getItem(position);
            // Only a grade with an id highlights the item and enables next. Once enabled, the
            // button stays enabled for later taps.
            if (selectedGrade != null && !StringUtils.isEmpty(selectedGrade.gradeId)) {
                gradeAdapter.setSelectedPosition(position);
                // 设置下一步的按钮可用
                nextBtn.setEnabled(true);
            }
        }
        // Tracked whether or not the tap selected anything.
        TrackUtils.trackListView(parent, view, position);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_commit) {
            submitGrade();
        }
        TrackUtils.trackViewOnClick(view);
    }

    private void submitGrade() {
        if (selectedGrade != null) {
            // Sent as request 116 with the ids of the current selection.
            reqPostParams("https://api.service.example/user/updateinfo", new String[]{"periodId", "gradeId"}, new String[]{selectedGrade.periodId, selectedGrade.gradeId}, 116, this, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity stays open until the grade is
        // saved.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回键失效
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
