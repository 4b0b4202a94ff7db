/*
 * Picker entry whose displayed label is periodName; its grade list stays null unless assigned.
 */
package com.lanvifen.race.entity;

import com.lanvifen.pickerview.model.IPickerViewData;

import java.io.Serializable;
import java.util.List;

public class PeriodEntity implements IPickerViewData, Serializable {
    public String periodId = "";
    public String periodName = "";
    public List<GradeEntity> grade;

    public PeriodEntity(String periodId, String periodName) {
        this.periodId = periodId;
        this.periodName = periodName;
    }

    @Override
    public String getPickerViewText() {
        return periodName;
    }

    /**
     * Inner non-static class, so each GradeEntity needs an enclosing PeriodEntity, and serializing
     * one also writes that enclosing object.
     */
    public class GradeEntity implements Serializable {
        public String gradeId = "";
        public String gradeName = "";
    }
}
