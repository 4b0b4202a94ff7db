/*
 * Builds a two-tab cascading picker. The region tab drills province, then city, then county across
 * three list views. The grade tab reuses the first two lists for period and grade and hides the
 * third. The list-taking constructor first turns saved ids into row indices through
 * restoreSelection, then init inflates the layout, wires one listener per list and fills the lists
 * through refreshMenus. Each tap updates the indices, the shared selection entity and the tab
 * labels, and a touch on a tab rebuilds the lists from those indices. Save writes selection to
 * AppPrefs and passes it to the AreaSelectListener; close only calls onCancel.
 */
package com.lanvifen.race.customview.regiongrade;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.PeriodEntity;
import com.lanvifen.race.entity.ProvinceEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.utils.TouchUtils;
import com.lanvifen.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 级联菜单
 */
public class RegionMenuView extends LinearLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {


    private static final String TAG = RegionMenuView.class.getSimpleName();

    /**
     * The first two list views serve both tabs: provinces and cities in region mode, periods and
     * grades in grade mode. Their listeners therefore check which radio button is checked before
     * reading an index. The third list only ever shows counties.
     */
    private ListView provinceListView;
    private ListView cityListView;
    private ListView countyListView;
    /**
     * 地区
     */
    private RadioButton regionButton;
    /**
     * 学段
     */
    private RadioButton gradeButton;
    private RadioGroup tabGroup;
    private ImageView closeView;
    private TextView saveView;
    private AreaSelectListener selectListener;

    /**
     * The adapters are shared the same way: provinceAdapter and cityAdapter receive period and
     * grade rows while the grade tab is active. setAreas gives each adapter its rows together with
     * the index to highlight.
     */
    private MenuItemAdapter provinceAdapter;
    private MenuItemAdapter cityAdapter;
    private MenuItemAdapter countyAdapter;

    /**
     * Source data. cities, counties and grades always hold the children of the currently chosen
     * parent and are reassigned whenever that parent changes.
     */
    private ArrayList<ProvinceEntity> provinces = new ArrayList<>();
    private ArrayList<ProvinceEntity.CityEntity> cities = new ArrayList<>();
    private ArrayList<ProvinceEntity.CityEntity.CountyEntity> counties = new ArrayList<>();
    private ArrayList<PeriodEntity> periods = new ArrayList<>();
    private ArrayList<PeriodEntity.GradeEntity> grades = new ArrayList<>();

    /**
     * Display rows built from the source lists by the ToAreas helpers; every rebuild assigns a
     * newly created list to these fields.
     */
    private ArrayList<AreaEntity> countyAreas = new ArrayList<>();
    private ArrayList<AreaEntity> cityAreas = new ArrayList<>();
    private ArrayList<AreaEntity> provinceAreas = new ArrayList<>();
    private ArrayList<AreaEntity> gradeAreas = new ArrayList<>();
    private ArrayList<AreaEntity> periodAreas = new ArrayList<>();

    private Context context;

    /**
     * Row positions of the current region choice, indexing provinces, cities and counties; every
     * level below one that changes is reset to 0.
     */
    private int selectedProvince = 0;
    private int selectedCity = 0;
    private int selectedCounty = 0;

    /**
     * Grade-mode row positions: selectedPeriod indexes periods and selectedGrade indexes grades.
     */
    private int selectedPeriod = 0;
    private int selectedGrade = 0;
    /**
     * Nothing in this class assigns selectedSpare, so it stays 0 and only scrolls the hidden third
     * list to its top.
     */
    private int selectedSpare = 0;

    /**
     * 最终选中的实体
     */
    private AreaEntity selection = new AreaEntity();
    /**
     * Text shown on the two tab buttons. The defaults hold until restoreSelection or a tap
     * replaces them. The text is the name of the level last tapped, or of its parent when the
     * tapped entry has an empty id.
     */
    private String regionLabel = "全国";
    private String gradeLabel = "全学段";

    /**
     * Used for XML inflation. It keeps only the context and runs neither restoreSelection nor
     * init, so no child views or listeners exist after this constructor.
     */
    public RegionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * The lists must be assigned before restoreSelection searches them for saved ids.
     * restoreSelection must run before init, because refreshMenus and the button texts read the
     * indices and labels it sets.
     */
    public RegionMenuView(Context context,
                          ArrayList<ProvinceEntity> provinces,
                          ArrayList<PeriodEntity> periods) {
        super(context);
        this.provinces = provinces;
        this.periods = periods;
        this.context = context;
        restoreSelection();
        init();
    }

    /**
     * Replaces only the period list. Nothing is redrawn and restoreSelection is not re-run; the
     * new list is first shown when refreshMenus next runs, on a pressed tab switch.
     */
    public void setPeriodLists(ArrayList periods) {
        this.periods = periods;
    }

    /**
     * Copies id, name, key and allkey of each province into a new display row. A null input yields
     * an empty list, so callers can hand the result straight to an adapter.
     */
    private ArrayList<AreaEntity> provincesToAreas(ArrayList<ProvinceEntity> nameList) {
        ArrayList<AreaEntity> areaList = new ArrayList<>();
        if (nameList == null) {
            return areaList;
        }
        for (ProvinceEntity name : nameList) {
            AreaEntity entity = new AreaEntity();
            entity.id = name.provinceId;
            entity.name = name.provinceName;
            entity.key = name.key;
            entity.allkey = name.allkey;
            areaList.add(entity);
        }
        return areaList;
    }

    /**
     * Periods map to rows carrying only id and name; null gives an empty list.
     */
    private ArrayList<AreaEntity> periodsToAreas(ArrayList<PeriodEntity> nameList) {
        ArrayList<AreaEntity> areaList = new ArrayList<>();
        if (nameList == null) {
            return areaList;
        }
        for (PeriodEntity name : nameList) {
            AreaEntity entity = new AreaEntity();
            entity.id = name.periodId;
            entity.name = name.periodName;
            areaList.add(entity);
        }
        return areaList;
    }

    /**
     * Grades map to id and name only; null gives an empty list.
     */
    private ArrayList<AreaEntity> gradesToAreas(ArrayList<PeriodEntity.GradeEntity> nameList) {
        ArrayList<AreaEntity> areaList = new ArrayList<>();
        if (nameList == null) {
            return areaList;
        }
        for (PeriodEntity.GradeEntity name : nameList) {
            AreaEntity entity = new AreaEntity();
            entity.id = name.gradeId;
            entity.name = name.gradeName;
            areaList.add(entity);
        }
        return areaList;
    }

    /**
     * Cities map with key and allkey, like provinces; null gives an empty list.
     */
    private ArrayList<AreaEntity> citiesToAreas(ArrayList<ProvinceEntity.CityEntity> nameList) {
        ArrayList<AreaEntity> areaList = new ArrayList<>();
        if (nameList == null) {
            return areaList;
        }
        for (ProvinceEntity.CityEntity name : nameList) {
            AreaEntity entity = new AreaEntity();
            entity.id = name.cityId;
            entity.name = name.cityName;
            entity.key = name.key;
            entity.allkey = name.allkey;
            areaList.add(entity);
        }
        return areaList;
    }

    /**
     * Counties map the same way. An empty result is what makes the callers hide the county list.
     */
    private ArrayList<AreaEntity> countiesToAreas(ArrayList<ProvinceEntity.CityEntity.CountyEntity> nameList) {
        ArrayList<AreaEntity> areaList = new ArrayList<>();
        if (nameList == null) {
            return areaList;
        }
        for (ProvinceEntity.CityEntity.CountyEntity name : nameList) {
            AreaEntity entity = new AreaEntity();
            entity.id = name.countyId;
            entity.name = name.countyName;
            entity.key = name.key;
            entity.allkey = name.allkey;
            areaList.add(entity);
        }
        return areaList;
    }

    /**
     * The views must be found and the adapters created before bindListeners and refreshMenus use
     * them. refreshMenus is also where the adapters get attached to the list views.
     */
    private void init() {
        inflateViews();
        createAdapters();
        bindListeners();
        refreshMenus();
        regionButton.setText(regionLabel);
        gradeButton.setText(gradeLabel);
        adjustIndicatorMargins();
    }

    /**
     * Each adapter listener tests which tab is checked, then updates the indices, the selection
     * entity, the dependent lists and the button text.
     */
    private void bindListeners() {
        provinceAdapter.setOnItemSelectedListener(new MenuItemAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View v, int which) {
                // Region mode: a province tap picks that province and auto-selects its first city
                // and, under that city, the first county.
                if (regionButton.isChecked()) {
                    // Re-tapping the current row returns early, so the city and county choices
                    // below it are kept.
                    if (which == selectedProvince) {
                        //如果之前已经选中， 不做处理
                        return;
                    }
                    // Lower levels restart at their first row. Example: moving from province 2 to
                    // 5 while city 3 is chosen resets selectedCity and selectedCounty to 0.
                    selectedProvince = which;
                    selectedCity = 0;
                    selectedCounty = 0;
                    //省份节点
                    if (null != provinces && provinces.size() > 0) {
                        selection.provinceId = provinces.get(which).provinceId;
                        selection.provinceName = provinces.get(which).provinceName;
                        regionLabel = selection.provinceName;

                        //进行下一步统一赋值
                        selection.cityId = "";
                        selection.cityName = "";

                    } else {
                        //进行下一步统一赋值
                        selection.provinceId = "";
                        selection.provinceName = "";
                        regionLabel = "全国";
                    }

                    //重新填充
                    cityAreas.clear();
                    // The new province's city list replaces cities, and setAreas pushes the
                    // rebuilt rows with row 0 highlighted.
                    cities = (ArrayList) provinces.get(which).city;
                    cityAreas = citiesToAreas(cities);
                    cityAdapter.notifyDataSetChanged();
                    cityAdapter.setAreas(selectedCity, cityAreas);

                    if (null != cities && cities.size() > 0) {
                        // An empty city id at row 0 clears the city fields instead of storing an
                        // empty-id entry.
                        String cityId = cities.get(selectedCity).cityId;
                        if (!StringUtils.isEmpty(cityId)) {
                            selection.cityId = cityId;
                            selection.cityName = cities.get(selectedCity).cityName;
                        } else {
                            //进行下一步统一赋值
                            selection.cityId = "";
                            selection.cityName = "";
                        }
                    } else {
                        //进行下一步统一赋值
                        selection.cityId = "";
                        selection.cityName = "";
                    }

                    countyAreas.clear();
                    // Counties come from the first city. With no cities, counties is null and
                    // countiesToAreas returns an empty list, which hides the county list.
                    counties = (null != cities && cities.size() > 0) ? (ArrayList) cities.get(selectedCity).county : null;
                    countyAreas = countiesToAreas(counties);
                    if (null != countyAreas && countyAreas.size() > 0) {
                        countyListView.setVisibility(VISIBLE);
                    } else {
                        countyListView.setVisibility(GONE);
                    }
                    countyAdapter.notifyDataSetChanged();
                    countyAdapter.setAreas(selectedCounty, countyAreas);


                    // The first county enters selection with the same empty-id rule as the city,
                    // while regionLabel keeps showing the province name.
                    if (null != counties && counties.size() > 0) {
                        String countyId = counties.get(selectedCounty).countyId;
                        if (!StringUtils.isEmpty(countyId)) {
                            selection.countyId = countyId;
                            selection.countyName = counties.get(selectedCounty).countyName;
                        } else {
                            //进行下一步统一赋值
                            selection.countyId = "";
                            selection.countyName = "";
                        }
                    } else {
                        //进行下一步统一赋值
                        selection.countyId = "";
                        selection.countyName = "";
                    }

                    regionButton.setText(regionLabel);
                    adjustIndicatorMargins();
                } else if (gradeButton.isChecked()) {
                    // Grade mode: the same adapter now lists periods, so which is a period index.
                    if (which == selectedPeriod) {
                        //如果重复选择则退出
                        return;
                    }
                    //时期点击，默认选择第一个
                    PeriodEntity periodEntity = periods.get(which);
                    selectedPeriod = which;
                    selectedGrade = 0;
                    // A period with an empty id is the 全学段 row and clears the period fields.
                    // gradeLabel takes the period name in either case.
                    if (null != periodEntity) {
                        String pid = periodEntity.periodId;
                        if (StringUtils.isEmpty(pid)) {
                            //全学段
                            selection.periodId = "";
                            selection.periodName = "";
                        } else {
                            //非全学段
                            selection.periodId = periodEntity.periodId;
                            selection.periodName = periodEntity.periodName;
                        }
                        gradeLabel = periodEntity.periodName;
                    } else {
                        //数据不准则使用全学段
                        selection.periodId = "";
                        selection.periodName = "";
                        gradeLabel = "全学段";
                    }

                    //重新填充
                    gradeAreas.clear();
                    // The period's grades replace grades and are shown through cityAdapter, with
                    // row 0 highlighted.
                    grades = (ArrayList) periodEntity.grade;
                    gradeAreas = gradesToAreas(grades);
                    cityAdapter.notifyDataSetChanged();
                    cityAdapter.setAreas(selectedGrade, gradeAreas);


                    // The first grade goes into selection, and its name replaces the period name
                    // in gradeLabel. If the period has no grades, the label stays on the period
                    // name and the earlier grade fields are not touched.
                    PeriodEntity.GradeEntity gradeEntity = (null != grades && grades.size() > 0) ? grades.get(selectedGrade) : null;
                    if (null != gradeEntity) {
                        String gid = gradeEntity.gradeId;
                        if (StringUtils.isEmpty(gid)) {
                            //全学段
                            selection.gradeId = "";
                            selection.gradeName = "";
                        } else {
                            //非全学段
                            selection.gradeId = gradeEntity.gradeId;
                            selection.gradeName = gradeEntity.gradeName;
                        }
                        gradeLabel = gradeEntity.gradeName;
                    }
                }
                // This runs after either branch, so a region tap also sets the grade button again,
                // to its unchanged label, before the margins are recomputed.
                gradeButton.setText(gradeLabel);
                adjustIndicatorMargins();
            }
        });

        // Region mode: a city tap stores that city and auto-selects its first county. Grade mode:
        // a tap picks a grade.
        cityAdapter.setOnItemSelectedListener(new MenuItemAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View v, int which) {
                if (regionButton.isChecked()) {
                    if (which == selectedCity) {
                        //如果之前已经选中， 不做处理
                        return;
                    }
                    // Only the county index restarts at 0.
                    selectedCity = which;
                    selectedCounty = 0;

                    //市级点击
                    if (null != cities && cities.size() > 0) {
                        // Example: tapping a city row whose id is empty shows the province name
                        // and clears the city fields, leaving the province as the deepest stored
                        // level.
                        String cityId = cities.get(which).cityId;
                        String cityName = cities.get(which).cityName;
                        if (!StringUtils.isEmpty(cityId)) {
                            selection.cityId = cityId;
                            selection.cityName = cityName;
                            regionLabel = cityName;

                        } else {
                            //市级ID为空时显示省名，并清空市级ID和Name
                            regionLabel = selection.provinceName;
                            selection.cityName = "";
                            selection.cityId = "";
                        }

                        //进行下一步统一赋值
                        selection.countyId = "";
                        selection.countyName = "";

                    } else {
                        //进行下一步统一赋值
                        selection.cityId = "";
                        selection.cityName = "";
                    }

                    // County rows are rebuilt from the tapped city, and an empty county list hides
                    // the third list view.
                    countyAreas.clear();
                    //再次填充县的数据
                    counties = (ArrayList) cities.get(which).county;
                    countyAreas = countiesToAreas(counties);
                    if (null != countyAreas && countyAreas.size() > 0) {
                        countyListView.setVisibility(VISIBLE);
                    } else {
                        countyListView.setVisibility(GONE);
                    }
                    countyAdapter.notifyDataSetChanged();
                    countyAdapter.setAreas(selectedCounty, countyAreas);

                    // The first county enters selection, but regionLabel stays on the city name
                    // until a county is tapped.
                    if (null != counties && counties.size() > 0) {
                        String countyId = counties.get(selectedCounty).countyId;
                        if (!StringUtils.isEmpty(countyId)) {
                            selection.countyId = countyId;
                            selection.countyName = counties.get(selectedCounty).countyName;
                        } else {
                            //进行下一步统一赋值
                            selection.countyId = "";
                            selection.countyName = "";
                        }
                    } else {
                        //进行下一步统一赋值
                        selection.countyId = "";
                        selection.countyName = "";
                    }

                    regionButton.setText(regionLabel);
                    adjustIndicatorMargins();
                } else if (gradeButton.isChecked()) {
                    // Re-tapping the current grade is ignored.
                    if (which == selectedGrade) {
                        return;
                    }
                    selectedGrade = which;

                    // A grade with an empty id clears the grade fields, and the label takes the
                    // grade name in either case.
                    PeriodEntity.GradeEntity gradeEntity = grades.get(which);
                    if (null != gradeEntity) {
                        String gid = gradeEntity.gradeId;
                        if (StringUtils.isEmpty(gid)) {
                            //全学段
                            selection.gradeId = "";
                            selection.gradeName = "";
                        } else {
                            //非全学段
                            selection.gradeId = gradeEntity.gradeId;
                            selection.gradeName = gradeEntity.gradeName;
                        }
                        gradeLabel = gradeEntity.gradeName;
                    }

                }

                // The grade button text is refreshed after both branches; the region branch has
                // already set the region button.
                gradeButton.setText(gradeLabel);
                adjustIndicatorMargins();
            }
        });

        // The third list only ever shows counties, so this listener has no tab check and no re-tap
        // guard.
        countyAdapter.setOnItemSelectedListener(new MenuItemAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View v, int which) {
                // which indexes counties, the list last rebuilt by a province tap, a city tap or
                // refreshMenus.
                selectedCounty = which;

                //县级点击
                ProvinceEntity.CityEntity.CountyEntity areaName = counties.get(which);
                // selection and regionLabel change only while a listener is registered; without
                // one, the button is set again to the current label. An empty county id falls back
                // to the city name.
                if (null != selectListener) {
                    String countyId = areaName.countyId;
                    if (!StringUtils.isEmpty(countyId)) {
                        selection.countyId = countyId;
                        selection.countyName = areaName.countyName;
                        regionLabel = areaName.getCountyName();
                    } else {
                        //县级ID为空时显示市名
                        selection.countyId = "";
                        selection.countyName = "";
                        regionLabel = selection.cityName;
                    }
                }

                regionButton.setText(regionLabel);
                adjustIndicatorMargins();
            }
        });

        // The view itself handles close, save and tab changes through onClick and
        // onCheckedChanged.
        closeView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        tabGroup.setOnCheckedChangeListener(this);
    }

    /**
     * One adapter per list view, each needing only the context.
     */
    private void createAdapters() {
        provinceAdapter = new MenuItemAdapter(context);
        cityAdapter = new MenuItemAdapter(context);
        countyAdapter = new MenuItemAdapter(context);
    }

    /**
     * Rebuilds the checked tab's lists from the stored indices, binds them with setAdapter, copies
     * the matching entries into selection and scrolls each list to its chosen row.
     */
    private void refreshMenus() {
        if (regionButton.isChecked()) {
            // A null province list leaves the lists and selection unchanged.
            if (provinces == null){
                return;
            }
            provinceAreas.clear();
            provinceAreas = provincesToAreas(provinces);
            provinceAdapter.setAreas(selectedProvince, provinceAreas);
            provinceListView.setAdapter(provinceAdapter);

            // Unlike the tap handlers, this copies city and county ids without an empty-id check.
            // Example: after restoreSelection picks province 3, city 1, county 0, those three
            // entries fill selection directly.
            if (null != provinces && provinces.size() > 0) {
                selection.provinceId = provinces.get(selectedProvince).provinceId;
                selection.provinceName = provinces.get(selectedProvince).provinceName;
            } else {
                selection.provinceId = "";
                selection.provinceName = "";
            }

            //市级的重新填充
            cityAreas.clear();
            // With no provinces, cities is null, and citiesToAreas turns that into an empty row
            // list.
            cities = provinces.size() > 0 ? (ArrayList) provinces.get(selectedProvince).city : null;
            cityAreas = citiesToAreas(cities);

            cityAdapter.setAreas(selectedCity, cityAreas);
            cityListView.setAdapter(cityAdapter);

            if (null != cities && cities.size() > 0) {
                selection.cityId = cities.get(selectedCity).cityId;
                selection.cityName = cities.get(selectedCity).cityName;
            } else {
                selection.cityId = "";
                selection.cityName = "";
            }

            //县级重新填充
            countyAreas.clear();
            // County visibility follows whether the chosen city has any counties.
            counties = (null != cities && cities.size() > 0) ? (ArrayList) cities.get(selectedCity).county : null;
            countyAreas = countiesToAreas(counties);
            if (null != countyAreas && countyAreas.size() > 0) {
                countyListView.setVisibility(VISIBLE);
            } else {
                countyListView.setVisibility(GONE);
            }

            countyAdapter.setAreas(selectedCounty, countyAreas);
            countyListView.setAdapter(countyAdapter);

            if (null != counties && counties.size() > 0) {
                selection.countyId = counties.get(selectedCounty).countyId;
                selection.countyName = counties.get(selectedCounty).countyName;
            } else {
                selection.countyId = "";
                selection.countyName = "";
            }

            // setSelection scrolls each list so that its chosen row is in view.
            provinceListView.setSelection(selectedProvince);
            cityListView.setSelection(selectedCity);
            countyListView.setSelection(selectedCounty);
        } else if (gradeButton.isChecked()) {

            // Grade mode reuses the first two lists and adapters for periods and grades.
            if(null == periods){
                return;
            }
            //时期级
            periodAreas.clear();
            periodAreas = periodsToAreas(periods);

            provinceAdapter.setAreas(selectedPeriod, periodAreas);
            provinceListView.setAdapter(provinceAdapter);

            //时期级选择实体
            if (null != periods && periods.size() > 0) {
                selection.periodId = periods.get(selectedPeriod).periodId;
                selection.periodName = periods.get(selectedPeriod).periodName;
            }

            //年级级的重新填充
            gradeAreas.clear();
            // The grades of the stored period fill the second list, with selectedGrade
            // highlighted.
            grades = periods.size() > 0 ? (ArrayList) periods.get(selectedPeriod).grade : null;
            gradeAreas = gradesToAreas(grades);

            cityAdapter.setAreas(selectedGrade, gradeAreas);
            cityListView.setAdapter(cityAdapter);

            // With an empty period or grade list, selection keeps its earlier period and grade
            // values, whereas region mode clears its fields.
            if (null != grades && grades.size() > 0) {
                selection.gradeId = grades.get(selectedGrade).gradeId;
                selection.gradeName = grades.get(selectedGrade).gradeName;
            }

            provinceListView.setSelection(selectedPeriod);
            cityListView.setSelection(selectedGrade);
            countyListView.setSelection(selectedSpare);

        }

    }

    private void inflateViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflates view_region with this view as parent, so the children found below sit inside
        // RegionMenuView.
        View view = inflater.inflate(R.layout.view_region, this);

        provinceListView = (ListView) view.findViewById(R.id.listView);
        closeView = (ImageView) view.findViewById(R.id.popupwindow_close);
        cityListView = (ListView) view.findViewById(R.id.listView2);
        countyListView = (ListView) view.findViewById(R.id.listView3);

        tabGroup = (RadioGroup) view.findViewById(R.id.pop_group_race);
        regionButton = (RadioButton) view.findViewById(R.id.popup_region);
        gradeButton = (RadioButton) view.findViewById(R.id.popup_grade);

        saveView = (TextView) view.findViewById(R.id.region_save_tv);
    }

    /**
     * 恢复已保存的选中位置
     */
    public void restoreSelection() {
        // Maps the saved AreaEntity back to row indices by matching ids level by level. A null
        // saved entity leaves every index at 0 and both labels at their defaults, and the
        // user-info fallback below is skipped as well.
        AreaEntity entity = AppPrefs.getInstance().getAreaEntity();
        if (entity != null) {
            if (provinces != null && !TextUtils.isEmpty(entity.provinceId)) {
                for (int i = 0; i < provinces.size(); i++) {
                    ProvinceEntity province = provinces.get(i);
                    if (entity.provinceId.equals(province.getProvinceId())) {
                        selectedProvince = i;
                        // The label follows the deepest matched level whose id is non-empty.
                        // Region ids reach selection later, when refreshMenus reads these indices.
                        if (!StringUtils.isEmpty(province.getProvinceId()))
                            regionLabel = province.getProvinceName();
                        // Without a saved city id, the search stops at this province.
                        if (TextUtils.isEmpty(entity.cityId)) {
                            break;
                        }
                        List<ProvinceEntity.CityEntity> cities = province.city;
                        if (cities != null) {
                            for (int j = 0; j < cities.size(); j++) {
                                ProvinceEntity.CityEntity city = cities.get(j);
                                if (entity.cityId.equals(city.cityId)) {
                                    selectedCity = j;
                                    if (!StringUtils.isEmpty(city.cityId))
                                        regionLabel = city.getCityName();
                                    if (TextUtils.isEmpty(entity.countyId)) {
                                        break;
                                    }
                                    List<ProvinceEntity.CityEntity.CountyEntity> counties = city.county;
                                    if (counties != null) {
                                        for (int k = 0; k < counties.size(); k++) {
                                            ProvinceEntity.CityEntity.CountyEntity county = counties.get(k);
                                            if (entity.countyId.equals(county.countyId)) {
                                                selectedCounty = k;
                                                if (!StringUtils.isEmpty(county.countyId))
                                                    regionLabel = county.getCountyName();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // When the saved flag that onClick sets on save is on, period and grade come from the
            // saved entity; otherwise they come from the grade in the user info.
            if (AppPrefs.getInstance().isGuideSaved()) {
                if (periods != null && !TextUtils.isEmpty(entity.periodId)) {
                    for (int i = 0; i < periods.size(); i++) {
                        PeriodEntity period = periods.get(i);
                        if (entity.periodId.equals(period.periodId)) {
                            selectedPeriod = i;
                            gradeLabel = period.periodName;
                            selection.periodId = period.periodId;
                            selection.periodName = period.periodName;
                            // Returning here ends the whole method; nothing follows the period
                            // search.
                            if (TextUtils.isEmpty(entity.gradeId)) {
                                return;
                            }
                            List<PeriodEntity.GradeEntity> grades = period.grade;
                            if (grades != null) {
                                for (int j = 0; j < grades.size(); j++) {
                                    PeriodEntity.GradeEntity grade = grades.get(j);
                                    if (entity.gradeId.equals(grade.gradeId)) {
                                        selectedGrade = j;
                                        gradeLabel = grade.gradeName;
                                        selection.gradeId = grade.gradeId;
                                        selection.gradeName = grade.gradeName;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Fallback: the user info's period and grade ids are matched the same way, and the
                // defaults stay when the user info or its grade is missing.
                UserInfoEntity userInfoEntity = EkwRaceApp.getInstance().getUserInfoManager().getUserInfo();
                if (userInfoEntity == null) {
                    return;
                }
                UserInfoEntity.GradeEntity gradeEntity = userInfoEntity.grade;
                if (gradeEntity == null) {
                    return;
                }
                if (periods != null && !TextUtils.isEmpty(gradeEntity.periodId)) {
                    for (int i = 0; i < periods.size(); i++) {
                        PeriodEntity period = periods.get(i);
                        if (gradeEntity.periodId.equals(period.periodId)) {
                            selectedPeriod = i;
                            gradeLabel = period.periodName;
                            selection.periodId = period.periodId;
                            selection.periodName = period.periodName;
                            if (TextUtils.isEmpty(gradeEntity.gradeId)) {
                                return;
                            }
                            List<PeriodEntity.GradeEntity> grades = period.grade;
                            if (grades != null) {
                                for (int j = 0; j < grades.size(); j++) {
                                    PeriodEntity.GradeEntity grade = grades.get(j);
                                    if (gradeEntity.gradeId.equals(grade.gradeId)) {
                                        selectedGrade = j;
                                        gradeLabel = grade.gradeName;
                                        selection.gradeId = grade.gradeId;
                                        selection.gradeName = grade.gradeName;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置数据回调监听
     *
     * @param newListener 选择数据的回调监听
     */
    public void setCascadingMenuViewOnSelectListener(
            AreaSelectListener newListener) {
        // The listener receives onAreaSelected on save and onCancel on close. Without one, both
        // buttons only record the click.
        selectListener = newListener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // isPressed tells a user tap apart from a check made in code. Only a tap rebuilds the
        // lists, while tracking runs in both cases.
        if (!findViewById(checkedId).isPressed()) {
            //非点击触发的切换只埋点，不刷新菜单
            TrackUtils.trackRadioGroup(group, checkedId);
            return;
        }
        switch (checkedId) {
            // The county list is hidden for grades and shown for regions before refreshMenus runs;
            // refreshMenus hides it again if the chosen city has no counties.
            case R.id.popup_grade:
                countyListView.setVisibility(GONE);
                refreshMenus();
                break;
            case R.id.popup_region:
                countyListView.setVisibility(VISIBLE);
                refreshMenus();
                break;
            default:
                break;
        }
        TrackUtils.trackRadioGroup(group, checkedId);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popupwindow_close:
                //关闭
                if (null != selectListener) {
                    selectListener.onCancel();
                }
                break;
            case R.id.region_save_tv:
                if (null != selectListener) {
                    // Saving stores selection and sets the saved flag, so restoreSelection prefers
                    // the saved period and grade next time. Both happen only when a listener is
                    // set.
                    AppPrefs.getInstance().setAreaEntity(selection);
                    AppPrefs.getInstance().setGuideSaved(true);
                    selectListener.onAreaSelected(selection);
                }
                break;
            default:
                break;
        }
        TrackUtils.trackViewOnClick(v);
    }


    /**
     * 调整两个选项按钮的margin
     */
    private void adjustIndicatorMargins() {
        // Centres the region button at a quarter of the screen width and, when the grade button
        // directly follows it in the row, the grade button at three quarters. Example: screenWidth
        // 1080 with button widths 200 and 160 gives margins 170 and 360, which puts the centres at
        // 270 and 810.
        int boundsOfRegion = TouchUtils.getViewWidth(regionButton);
        int boundsOfGrade = TouchUtils.getViewWidth(gradeButton);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) regionButton.getLayoutParams();
        params.setMargins(TouchUtils.screenWidth / 4 - boundsOfRegion / 2, 0, 0, 0);

        params = (LinearLayout.LayoutParams) gradeButton.getLayoutParams();
        params.setMargins(TouchUtils.screenWidth / 2 - (boundsOfRegion + boundsOfGrade) / 2, 0, 0, 0);
    }

}
