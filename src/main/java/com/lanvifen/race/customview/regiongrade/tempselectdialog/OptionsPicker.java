package com.lanvifen.race.customview.regiongrade.tempselectdialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.lanvifen.race.entity.SchoolEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Three wheels (province, city, county) added to the given view group, which should lay them out
 * side by side. Each wheel shows the pickName of its items. Linked, the second and third wheels
 * show the children of the item selected on the wheel before.
 */
public class OptionsPicker {
    /**
     * Screen width and height in pixels (OptionsPickerData): each wheel takes a third of the width
     * and a quarter of the height.
     */
    int firstLevel, secondLevel;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private ArrayList<SchoolEntity> firstItems;
    private ArrayList<ArrayList<SchoolEntity>> secondItems;
    private ArrayList<ArrayList<ArrayList<SchoolEntity>>> thirdItems;
    private boolean linkage;

    public OptionsPicker(View view) {
        for (int i = 0; i < wheels.length; i++) {
            wheels[i] = new NumberPicker(view.getContext());
            wheels[i].setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            ((ViewGroup) view).addView(wheels[i]);
        }
        wheels[0].setOnValueChangedListener((picker, oldValue, newValue) -> {
            if (linkage) {
                showSecondLevel();
            }
        });
        wheels[1].setOnValueChangedListener((picker, oldValue, newValue) -> {
            if (linkage) {
                showThirdLevel();
            }
        });
    }

    public void setSchoolData(ArrayList<SchoolEntity> firstItems, ArrayList<ArrayList<SchoolEntity>> secondItems,
                              ArrayList<ArrayList<ArrayList<SchoolEntity>>> thirdItems, boolean linkage) {
        this.firstItems = firstItems;
        this.secondItems = secondItems;
        this.thirdItems = thirdItems;
        this.linkage = linkage;
        for (NumberPicker wheel : wheels) {
            wheel.getLayoutParams().width = firstLevel / 3;
            wheel.getLayoutParams().height = secondLevel / 4;
            wheel.requestLayout();
        }
        show(wheels[0], firstItems);
        showSecondLevel();
    }

    public void setSelectedIndices(int first, int second, int third) {
        wheels[0].setValue(first);
        showSecondLevel();
        wheels[1].setValue(second);
        showThirdLevel();
        wheels[2].setValue(third);
    }

    /**
     * Selects the items with these names; a name that is not found selects the first item.
     */
    public void setSelectedValues(String first, String second, String third) {
        int firstIndex = indexOf(firstItems, first);
        int secondIndex = indexOf(childrenOf(secondItems, firstIndex), second);
        setSelectedIndices(firstIndex, secondIndex, indexOf(childrenOf(childrenOf(thirdItems, firstIndex), secondIndex), third));
    }

    public int[] getSelectedIndices() {
        return new int[]{wheels[0].getValue(), wheels[1].getValue(), wheels[2].getValue()};
    }

    private void showSecondLevel() {
        show(wheels[1], childrenOf(secondItems, linkage ? wheels[0].getValue() : 0));
        showThirdLevel();
    }

    private void showThirdLevel() {
        show(wheels[2], childrenOf(childrenOf(thirdItems, linkage ? wheels[0].getValue() : 0), linkage ? wheels[1].getValue() : 0));
    }

    /**
     * Puts the items on the wheel and selects the first; no items leave one blank row.
     */
    private static void show(NumberPicker wheel, List<SchoolEntity> items) {
        String[] names = new String[Math.max(1, items == null ? 0 : items.size())];
        for (int i = 0; i < names.length; i++) {
            String name = items == null || i >= items.size() ? null : items.get(i).pickName;
            names[i] = name == null ? "" : name;
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(names.length - 1);
        wheel.setDisplayedValues(names);
        wheel.setWrapSelectorWheel(false);
        wheel.setValue(0);
    }

    private static <T> List<T> childrenOf(List<? extends List<T>> lists, int index) {
        return lists == null || index < 0 || index >= lists.size() ? Collections.<T>emptyList() : lists.get(index);
    }

    private static int indexOf(List<SchoolEntity> items, String name) {
        for (int i = 0; items != null && i < items.size(); i++) {
            if (name != null && name.equals(items.get(i).pickName)) {
                return i;
            }
        }
        return 0;
    }
}
