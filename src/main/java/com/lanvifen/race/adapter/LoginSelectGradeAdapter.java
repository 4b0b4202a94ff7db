/*
 * Supplies grade entries to an AdapterView and highlights at most one of them. The list starts
 * with twelve blank entries, so the widget has items before any data arrives. setData replaces
 * that list with the given one, after prefixing the period name onto the "六年级" entry.
 * setSelectedPosition records the chosen index and redraws, and getView marks only that row's text
 * as selected.
 */
package com.lanvifen.race.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvifen.race.R;
import com.lanvifen.race.entity.LoginSelectGradeEntity;

import java.util.ArrayList;
import java.util.List;

public class LoginSelectGradeAdapter extends BaseAdapter {
    private Context context;
    private List<LoginSelectGradeEntity> data = new ArrayList<>();
    /**
     * -1 matches no row, because positions start at 0, so nothing is highlighted until
     * setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public LoginSelectGradeAdapter(Context context) {
        this.context = context;
        // 预置12个空数据
        for (int i = 0; i < 12; i++) {
            data.add(new LoginSelectGradeEntity());
        }
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void setData(List<LoginSelectGradeEntity> data) {
        // A null or empty list is ignored, so the current entries (at first the twelve blanks)
        // stay on screen.
        if (data == null || data.size() <= 0) {
            return;
        }
        // prefixPeriodName copies only the list, not the entries, so the caller's "六年级" entries
        // are renamed too.
        this.data = prefixPeriodName(data);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Row views are recycled: a new row is inflated once and its TextView is stored as the
        // tag, and a reused row gets its holder back from that tag.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_login_grade, viewGroup, false);
            holder.textView = view.findViewById(R.id.tv_grade);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Both branches are needed because a recycled row may still carry the selected state from
        // the item it showed before.
        if (i == selectedPosition) {
            holder.textView.setSelected(true);
        } else {
            holder.textView.setSelected(false);
        }

        holder.textView.setText(data.get(i).gradeName);
        return view;
    }

    /**
     * 六年级前加上学段名
     */
    private List<LoginSelectGradeEntity> prefixPeriodName(List<LoginSelectGradeEntity> entities) {
        // Example: an entry with periodName P and gradeName "六年级" becomes gradeName "P六年级". Other
        // entries keep their names, and the order of the list does not change.
        List<LoginSelectGradeEntity> datas = new ArrayList<>();
        LoginSelectGradeEntity entity;
        for (LoginSelectGradeEntity data : entities) {
            entity = data;
            if (data.gradeName.equals("六年级")) {
                entity.gradeName = data.periodName + data.gradeName;
            }
            datas.add(entity);
        }
        return datas;
    }

    class ViewHolder {
        TextView textView;
    }
}
