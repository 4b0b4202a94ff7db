/*
 * Base for screens that work without a login, built on NetWorkAct's request callbacks.
 * showRegionDialog turns a province tree into three index-aligned picker lists and opens
 * RegionSelectDialog. The chosen names go to the onSchoolSelected hook. fastLogin stores the login
 * type and posts an auth code to the checkauthorize endpoint with tag 143. onReqSuccess handles
 * that tag: it saves the access token and opens either the OAuth confirmation screen or the
 * phone-code screen, based on the login type and the reply's authType.
 */
package com.lanvifen.race.base;

import android.content.Intent;

import com.lanvifen.race.activity.thirdpartylogin.LoginPhoneCodeAct;
import com.lanvifen.race.activity.thirdpartylogin.OAuthConfirmAct;
import com.lanvifen.race.customview.regiongrade.tempselectdialog.OptionsPopupWindow;
import com.lanvifen.race.customview.regiongrade.tempselectdialog.RegionSelectDialog;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.ProvinceEntity;
import com.lanvifen.race.entity.SchoolEntity;
import com.lanvifen.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 没有登录状态也可以访问的界面
 */

public class BaseNoLoginAct extends NetWorkAct implements NetWorkAct.NetCallback {

    /**
     * Login types passed to fastLogin are "10", "11" and "12"; only "10" changes the routing. "0",
     * "1" and "2" are matched against the reply's authType.
     */
    public static final String TYPE_STU_FAST_LOGIN_FAST = "11"; // 学生快速登录
    public static final String TYPE_STU_NO_BIND_ERACE = "0"; // 学生添加账号(没有绑定)
    public static final String TYPE_STU_BIND_ERACE = "1"; // 学生添加账号(有绑定)
    public static final String TYPE_STU_BIND_AGAIN = "2"; // 二次绑定|重新绑定
    public static final String TYPE_STU_FAST_LOGIN_PROVIDER = "10"; // 学生快速登录第三方
    public static final String TYPE_STU_FAST_LOGIN_DRAINAGE = "12"; // 学生快速登录渠道

    private RegionSelectDialog regionDialog;
    /**
     * The three lists are filled together so their indices line up: provinces[i], cities[i][j] and
     * counties[i][j][k].
     */
    private ArrayList<SchoolEntity> provinces = new ArrayList<>();
    private ArrayList<ArrayList<SchoolEntity>> cities = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<SchoolEntity>>> counties = new ArrayList<>();


    /**
     * Set by fastLogin and read in onReqSuccess to decide whether to skip the authType switch.
     */
    public String mCurLoginType;

    /**
     * 显示选择地区的对话框
     */
    protected void showRegionDialog(ArrayList<ProvinceEntity> cityEntities) {

        // A new dialog is created on every call, but the picker lists are kept in fields and
        // reused.
        regionDialog = new RegionSelectDialog(this);
        if (cityEntities != null && cityEntities.size() > 0) {
            // The lists are built only while provinces is empty. A later call with different
            // cityEntities still shows the data from the first call.
            if (provinces != null && provinces.size() <= 0) {
                for (ProvinceEntity provinceBean : cityEntities) {
                    SchoolEntity provinceNameBean = new SchoolEntity();
                    provinceNameBean.provinceId = provinceBean.getProvinceId();
                    provinceNameBean.pickName = provinceBean.getProvinceName();
                    provinces.add(provinceNameBean);
                    List<ProvinceEntity.CityEntity> cityBeen = provinceBean.getCity();
                    ArrayList<SchoolEntity> cityNameBeen = new ArrayList<>();
                    ArrayList<ArrayList<SchoolEntity>> countyNameBeen = new ArrayList<>();
                    if (cityBeen != null && cityBeen.size() > 0) {
                        for (ProvinceEntity.CityEntity city : cityBeen) {
                            SchoolEntity cityNameBean = new SchoolEntity();
                            cityNameBean.provinceId = city.getProvinceId();
                            cityNameBean.cityId = city.getCityId();
                            cityNameBean.pickName = city.getCityName();
                            cityNameBeen.add(cityNameBean);
                            List<ProvinceEntity.CityEntity.CountyEntity> countyBeen = city.getCounty();
                            ArrayList<SchoolEntity> areaNameBeen = new ArrayList<>();
                            if (countyBeen != null && countyBeen.size() > 0) {
                                for (ProvinceEntity.CityEntity.CountyEntity area : countyBeen) {
                                    SchoolEntity countyNameBean = new SchoolEntity();
                                    // A county entry takes its provinceId from the enclosing
                                    // province but its cityId from the county record itself.
                                    countyNameBean.provinceId = provinceBean.getProvinceId();
                                    countyNameBean.cityId = area.getCityId();
                                    countyNameBean.countyId = area.getCountyId();
                                    countyNameBean.pickName = area.getCountyName();
                                    areaNameBeen.add(countyNameBean);
                                }
                            }
                            countyNameBeen.add(areaNameBeen);
                        }
                    }
                    // A province without cities still gets an (empty) entry in cities and counties.
                    cities.add(cityNameBeen);
                    // Each city's county list is added in step with cityNameBeen, which keeps
                    // counties[i][j] aligned with cities[i][j].
                    counties.add(countyNameBeen);
                }
            }
        }
        regionDialog.setSchoolData(provinces, cities, counties, true);
        //设置选中项
        regionDialog.setSelectedValues("", "", "");
        // The picker starts on the first province, city and county.
        regionDialog.setSelectedIndices(0, 0, 0);
        regionDialog.setOnOptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelected(int options1, int option2, int option3) {
                // Any out-of-range index lands in the catch and shows the toast. Example: a
                // province with no cities has an empty cities[i], so cities.get(i).get(0) throws
                // and no school is reported.
                try {
                    SchoolEntity school = new SchoolEntity();
                    school.provinceName = provinces.get(options1).getPickName();
                    school.cityName = cities.get(options1).get(option2).getPickName();
                    school.countyName = counties.get(options1).get(option2).get(option3).getPickName();
                    onSchoolSelected(school);
                } catch (Exception e) {
                    ToastUtil.getInstance().showCustomToast(activity, "当前地区还没有学校加入演示网~", true);
                }
            }
        });
        // The dialog and its data are still set up even when it is not shown.
        if (!isCreated) return;
        regionDialog.show();
    }

    /**
     * 快速登录成功
     */

    public void fastLogin(String json, String loginType) {
        try {
            // The login type is stored before parsing, so it is set even when the JSON is invalid.
            // In that case the JSONException is only printed and no request goes out.
            mCurLoginType = loginType;
            JSONObject dataJson = new JSONObject(json);
            String code = dataJson.getString("code");
            String ekuid = dataJson.getString("ek_uid");
            // Tag 100 + 43 = 143 is the value onReqSuccess checks to recognise this reply.
            reqPost("https://api.example/user/checkauthorize", new String[]{"authCode", "app_name", "type", "ek_uid"},
                    new String[]{code, "demoapp", "1", ekuid},
                    100 + 43, this, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReqSuccess(String result, int tag) {
        // Replies with any other tag are ignored.
        if (100 + 43 == tag) {
            try {
                JSONObject json = new JSONObject(result);
                // getString throws JSONException for a missing key, so all six fields must be
                // present. If one is missing, the token is not saved and nothing is opened.
                String userPhoto = json.getString("userPhone");
                String accesstoken = json.getString("accessToken");
                String uId = json.getString("uid");
                String token = json.getString("token");
                String niceName = json.getString("niceName");
                String logo = json.getString("logo");
                // The access token is saved before routing, so every route that follows has it.
                AppPrefs.getInstance().setStudentAccessToken(accesstoken);
                // Login type "10" goes straight to the confirmation screen, and authType is not
                // read at all.
                if (TYPE_STU_FAST_LOGIN_PROVIDER.equals(mCurLoginType)) {
                    Intent i = new Intent(this, OAuthConfirmAct.class);
                    i.putExtra("userName", niceName);
                    i.putExtra("userLogo", logo);
                    i.putExtra("uId", uId);
                    i.putExtra("token", token);
                    startActivity(i);
                    return;
                }
                String authType = json.getString("authType");
                Intent i;
                // authType "0" opens the phone-code screen with the access token and phone. "1"
                // and "2" open the confirmation screen with name, logo, uid and token. Any other
                // value opens nothing.
                switch (authType) {
                    case TYPE_STU_NO_BIND_ERACE:
                        i = new Intent(this, LoginPhoneCodeAct.class);
                        i.putExtra("accessToken", accesstoken);
                        i.putExtra("userPhone", userPhoto);
                        startActivity(i);
                        break;
                    case TYPE_STU_BIND_ERACE:
                    case TYPE_STU_BIND_AGAIN:
                        i = new Intent(this, OAuthConfirmAct.class);
                        i.putExtra("userName", niceName);
                        i.putExtra("userLogo", logo);
                        i.putExtra("uId", uId);
                        i.putExtra("token", token);
                        startActivity(i);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing here. Subclasses override it to receive an entity with only provinceName,
     * cityName and countyName filled.
     */
    protected void onSchoolSelected(SchoolEntity school) {

    }

    /**
     * Failed requests are ignored at this level, including a failed check for tag 143.
     */
    @Override
    public void onReqFailure(int tag, String error, int status) {

    }
}
