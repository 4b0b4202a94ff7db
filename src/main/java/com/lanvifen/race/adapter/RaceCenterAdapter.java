/*
 * Binds each RaceCenterEntity to a row of a SuperBaseAdapter list. The library calls convert and
 * getItemViewLayoutId, which hand off to convertItem and resolveLayoutId. convertItem fills the
 * title and a "（period-grade） start-end" subtitle, attaches the signup click and press effect, and
 * then picks which badges to show. Those badges are the student-race label, the new label, an end
 * hint, the status label and a progress text. Its choices depend on the item's label, signupEnd,
 * user_end and status codes, and on the roleType field.
 */
package com.lanvifen.race.adapter;

import android.view.View;
import android.widget.TextView;

import com.lanvifen.race.R;
import com.lanvifen.race.entity.RaceCenterEntity;
import com.lanvifen.race.utils.TimeUtils;
import com.lanvifen.race.utils.ViewAnimUtil;
import com.superrecycleview.superlibrary.adapter.BaseViewHolder;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;

/**
 * 比赛中心数据适配器
 */

public class RaceCenterAdapter extends SuperBaseAdapter<RaceCenterEntity> {
    /**
     * Selects how the status label is chosen: "1" and "2" each have a branch below. Any other
     * value, null included, shows the status label without setting its text or background.
     */
    private String roleType;

    /**
     * Every item uses the same layout, whatever its type.
     */
    protected int resolveLayoutId(int type, RaceCenterEntity item) {
        return R.layout.item_race_layout;
    }

    protected void convertItem(BaseViewHolder viewHolder, RaceCenterEntity item, int position) {
        viewHolder.setText(R.id.tv_item_title, item.getTitle());
        viewHolder.setText(R.id.tv_grade_time, buildSubtitle(item));
        viewHolder.setOnClickListener(R.id.tv_signup, new OnItemChildClickListener());
        View signup = viewHolder.getView(R.id.tv_signup);
        ViewAnimUtil.addPressScaleEffect(signup);
        TextView tvStudentRace = (TextView) viewHolder.getView(R.id.tv_label_studentrace);

        // Only the string "1" shows the badge; null or any other value hides it. Comparing from
        // the constant side keeps a null code from throwing.
        if ("1".equals(item.getStuType())) {
            tvStudentRace.setVisibility(View.VISIBLE);
        } else {
            tvStudentRace.setVisibility(View.GONE);
        }

        TextView tvNew = (TextView) viewHolder.getView(R.id.tv_label_new);
        if ("1".equals(item.getStatus())) {
            tvNew.setVisibility(View.VISIBLE);
        } else {
            tvNew.setVisibility(View.GONE);
        }


        View endHintLlView = viewHolder.getView(R.id.end_hint_ll);
        // The end hint appears only for roleType "2" on items whose user_end is "1". The first row
        // always shows it. A later row shows it only when the row before has a different non-null
        // user_end. Example: user_end "0","1","1" shows the hint on index 1 only. A null user_end
        // on the row before hides it.
        if ("2".equals(roleType) && "1".equals(item.getUser_end())) {
            String currentUserEnd = item.getUser_end();
            if (position == 0) {
                if ("1".equals(item.getUser_end())) {
                    endHintLlView.setVisibility(View.VISIBLE);
                } else {
                    endHintLlView.setVisibility(View.GONE);
                }
            } else {
                // Reads the neighbour straight from mData, so position must be the item's index in
                // that list.
                String lastUserEnd =  mData.get(position - 1).getUser_end();
                if (currentUserEnd != null && lastUserEnd != null) {
                    if (currentUserEnd.equals(lastUserEnd)) {
                        endHintLlView.setVisibility(View.GONE);
                    } else {
                        endHintLlView.setVisibility(View.VISIBLE);
                    }
                } else {
                    endHintLlView.setVisibility(View.GONE);
                }
            }
        } else {
            endHintLlView.setVisibility(View.GONE);
        }

        TextView tvStatus = (TextView) viewHolder.getView(R.id.tv_label_stauts);
        //进度
        TextView tvProgress = (TextView) viewHolder.getView(R.id.tv_race_progress);

        String label = item.getLabel();
        String user_end = item.getUser_end();
        String signup_end = item.getSignupEnd();// 报名结束  0 没有,1 有

        // Label "4" reads signupEnd. "1" hides signup and status and shows the progress text. "0"
        // shows only the signup view. Any other value leaves these three views as the recycled row
        // last set them.
        if ("4".equals(label)) {
            if ("1".equals(signup_end)) {
                viewHolder.getView(R.id.tv_signup).setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                tvProgress.setVisibility(View.VISIBLE);
                tvProgress.setText(item.getProcess());
            } else if ("0".equals(signup_end)) {
                viewHolder.getView(R.id.tv_signup).setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.GONE);
                tvProgress.setVisibility(View.GONE);
            }

        } else {
            // All labels other than "4" hide signup and show both progress and status, and the
            // status text then depends on roleType.
            viewHolder.getView(R.id.tv_signup).setVisibility(View.GONE);
            tvProgress.setVisibility(View.VISIBLE);
            tvProgress.setText(item.getProcess());
            //显示比赛标签
            tvStatus.setVisibility(View.VISIBLE);
            // For roleType "1" the label maps as follows. Null, empty or "0" gives not-started
            // with the start background. "1" gives in-progress, "2" not-published and "3"
            // published; "1" and "3" use the in-progress background. Any other label keeps the
            // row's previous text. roleType "2" uses the same mapping only when user_end is "0".
            // When user_end is "1" it hides the status; for other user_end values the status stays
            // visible with its old text.
            if ("1".equals(roleType)) {
                if (label == null || "".equals(label)) {
                    tvStatus.setText(R.string.str_race_label_no_start);
                    tvStatus.setBackgroundResource(R.mipmap.item_status_label_start_bg);
                } else {
                    if ("0".equals(label)) {
                        tvStatus.setText(R.string.str_race_label_no_start);
                        tvStatus.setBackgroundResource(R.mipmap.item_status_label_start_bg);
                    } else if ("1".equals(label)) {
                        tvStatus.setText(R.string.str_race_label_ing);
                        tvStatus.setBackgroundResource(R.mipmap.item_status_label_ing_bg);
                    } else if ("2".equals(label)) {
                        tvStatus.setText(R.string.str_race_label_not_publish);
                        tvStatus.setBackgroundResource(R.mipmap.item_status_label_start_bg);
                    } else if ("3".equals(label)) {
                        tvStatus.setText(R.string.str_race_label_is_publish);
                        tvStatus.setBackgroundResource(R.mipmap.item_status_label_ing_bg);
                    }
                }

            } else if ("2".equals(roleType)) {
                //学生比赛判断是否允许看
                if ("1".equals(user_end)) {
                    tvStatus.setVisibility(View.GONE);
                } else if ("0".equals(user_end)) {
                    if (label == null || "".equals(label)) {
                        tvStatus.setText(R.string.str_race_label_no_start);
                        tvStatus.setBackgroundResource(R.mipmap.item_status_label_start_bg);
                    } else {
                        if ("0".equals(label)) {
                            tvStatus.setText(R.string.str_race_label_no_start);
                            tvStatus.setBackgroundResource(R.mipmap.item_status_label_start_bg);
                        } else if ("1".equals(label)) {
                            tvStatus.setText(R.string.str_race_label_ing);
                            tvStatus.setBackgroundResource(R.mipmap.item_status_label_ing_bg);
                        } else if ("2".equals(label)) {
                            tvStatus.setText(R.string.str_race_label_not_publish);
                            tvStatus.setBackgroundResource(R.mipmap.item_status_label_start_bg);
                        } else if ("3".equals(label)) {
                            tvStatus.setText(R.string.str_race_label_is_publish);
                            tvStatus.setBackgroundResource(R.mipmap.item_status_label_ing_bg);
                        }

                    }

                }


            }

        }

    }

    @Override
    protected void convert(BaseViewHolder helper, RaceCenterEntity item, int viewType) {
        // Passes viewType through as convertItem's position argument.
        convertItem(helper, item, viewType);
    }

    @Override
    protected int getItemViewLayoutId(int type, RaceCenterEntity item) {
        return resolveLayoutId(type, item);
    }
    /**
     * Returns "" for a null item. Otherwise, for period P and grade G, the result is "（P-G） "
     * followed by the start and end times, each formatted by TimeUtils.formatMonthDay and joined
     * by "-".
     */
    private  String buildSubtitle(RaceCenterEntity item) {
        if (item == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer("（");
        buf.append(item.getPeriodName()).append("-" + item.getGradeName()).append("） ").
                append(TimeUtils.formatMonthDay(item.getStartTime())).append("-" + TimeUtils.formatMonthDay(item.getEndTime()));
        return buf.toString();
    }

    protected RaceCenterAdapter() {
        // Hands null to the superclass constructor.
        super(null);
    }
}
