/*
 * Binds each SchoolEntity to a search-result row. It shows the trimmed school name and, under it,
 * a parenthesised city and county line. The library's convert and getItemViewLayoutId calls hand
 * off to bindSchool and resolveLayoutId.
 */
package com.lanvifen.race.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.lanvifen.race.R;
import com.lanvifen.race.entity.SchoolEntity;
import com.superrecycleview.superlibrary.adapter.BaseViewHolder;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;

import java.util.List;

public class SearchSchoolAdapter extends SuperBaseAdapter<SchoolEntity> {
    /**
     * Every item uses the same layout, whatever its type.
     */
    protected int resolveLayoutId(int type, SchoolEntity data) {
        return R.layout.item_search_school_layout;
    }

    public SearchSchoolAdapter(Context context) {
        super(context);
    }

    public SearchSchoolAdapter(Context context, List<SchoolEntity> data) {
        super(context, data);
    }


    protected void bindSchool(BaseViewHolder viewHolder, SchoolEntity data, int position) {

        // Examples: city C and county D give "（C，D）", only C gives "（C）" and only D gives "（D）".
        // The full-width comma is added only when both parts are present.
        StringBuilder sb = new StringBuilder();
        sb.append("（");
        String userCity = data.getCityName();
        String userCounty = data.getCountyName();
        if (!TextUtils.isEmpty(userCity)) {
            sb.append(userCity);
            if (!TextUtils.isEmpty(userCounty)) {
                sb.append("，");
            }
        }

        if (!TextUtils.isEmpty(userCounty)) {
            sb.append(userCounty);
        }
        sb.append("）");
        // With neither city nor county, the "（）" built so far is cleared, so the province line
        // shows an empty string.
        if (TextUtils.isEmpty(userCity) && TextUtils.isEmpty(userCounty)) {
            sb.delete(0, sb.length());
        }
        // A null school name leaves the name view untouched, so a recycled row keeps its previous
        // school name.
        if (data.schoolName != null) {
            viewHolder.setText(R.id.info_text, data.schoolName.trim());
        }
        viewHolder.setText(R.id.province_text, sb);
    }

    @Override
    protected int getItemViewLayoutId(int type, SchoolEntity item) {
        return resolveLayoutId(type, item);
    }

    @Override
    protected void convert(BaseViewHolder helper, SchoolEntity item, int viewType) {
       bindSchool(helper,item,viewType);
    }
}
