/*
 * Callback for area choice: either a cancel notice or the chosen AreaEntity.
 */
package com.lanvifen.race.customview.regiongrade;

/**
 * 选择地区的回调
 */
public interface AreaSelectListener {
    void onCancel();
    /**
     * 回调选中的地区对象
     */
    void onAreaSelected(AreaEntity area);

}
