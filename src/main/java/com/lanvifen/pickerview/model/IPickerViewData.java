package com.lanvifen.pickerview.model;

/**
 * An option that names itself in the picker.
 */
public interface IPickerViewData {
    String getPickerViewText();
}
