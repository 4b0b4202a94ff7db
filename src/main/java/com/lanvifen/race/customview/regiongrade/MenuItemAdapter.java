/*
 * Renders AreaEntity rows and tracks one selection in two forms: a position that sets each label's
 * selected state, and a name that sets the indicator view. setAreas seeds both without refreshing,
 * so callers must call notifyDataSetChanged themselves. A row tap goes through the shared click
 * listener, which reads the row position from the view tag, updates the selection and refreshes.
 * It then notifies OnItemSelectedListener.
 */
package com.lanvifen.race.customview.regiongrade;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;

import java.util.ArrayList;
import java.util.List;

public class MenuItemAdapter extends BaseAdapter {

    private Context context;
    private List<AreaEntity> areas;
    /**
     * -1 means nothing is selected, and no row position equals it.
     */
    private int selectedPosition = -1;
    /**
     * Compared by name, so every row with the selected name shows the indicator, not only the row
     * at selectedPosition.
     */
    private String selectedName = "";
    private View.OnClickListener itemClickListener;
    private OnItemSelectedListener selectListener;

    public MenuItemAdapter(Context context) {
        super();
        this.context = context;
        setupClickListener();
    }

    private void setupClickListener() {
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getView stores each row's position as its tag, which is why this cast to Integer
                // holds.
                selectedPosition = (Integer) v.getTag();
                setSelectedPosition(selectedPosition);
                if (selectListener != null) {
                    selectListener.onItemSelected(v, selectedPosition);
                }
                TrackUtils.trackViewOnClick(v);
            }
        };
    }

    public void setSelectedPosition(int position) {
        // Positions at or past the end are ignored, and both selection fields stay unchanged.
        if (areas == null || position >= areas.size()) {
            return;
        }
        this.selectedPosition = position;
        selectedName = areas.get(position).name;
        notifyDataSetChanged();
    }

    public void setAreas(int selectedPosition, ArrayList<AreaEntity> areas) {
        this.selectedPosition = selectedPosition;
        this.areas = areas;
        // An out-of-range position still sets selectedPosition but keeps the previous
        // selectedName, for example index 5 on a three-item list.
        if (areas != null && selectedPosition >= 0 && selectedPosition < areas.size()) {
            selectedName = areas.get(selectedPosition).name;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = View.inflate(context, R.layout.choose_item, null);
        ViewHolder holder = new ViewHolder();
        holder.label = (TextView) view.findViewById(R.id.choose_item_tv);
        holder.indicator = view.findViewById(R.id.choose_label_v);
        view.setTag(position);
        String name = "";
        if (areas != null && position < areas.size()) {
            name = areas.get(position).name;
        }
        // Any name containing 不限 is displayed as only 不限, while the full name is still what gets
        // compared with selectedName below.
        if (name.contains("不限")) {
            holder.label.setText("不限");
        } else {
            holder.label.setText(name);
        }

        if (selectedName != null && selectedName.equals(name)) {
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
        }

        if (position == selectedPosition) {
            holder.label.setSelected(true);
        } else {
            holder.label.setSelected(false);
        }
        view.setOnClickListener(itemClickListener);
        return view;
    }

    static class ViewHolder {
        TextView label;
        View indicator;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.selectListener = listener;
    }

    @Override
    public int getCount() {
        return areas.size();
    }

    @Override
    public Object getItem(int position) {
        return areas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(View v, int selectedPosition);
    }
}
