/*
 * Helpers for navigation bar colours: a two-character hex string for one channel value, and a
 * weighted gray-level test on an entity's red, green and blue values.
 */
package com.lanvifen.race.utils;

import com.lanvifen.plugins.data.EkwH5NaviBarColorEntity;
import com.lanvifen.utils.CodeGenUtil;

public class NaviBarColorUtil {
    public static String formatColor(int r) {
        String hex = CodeGenUtil.toHexString(r);
        // One-character hex text gets a leading "0", so every channel takes two characters.
        return hex.length() < 2 ? "0" + hex : hex;
    }

    public static boolean isLightColor(EkwH5NaviBarColorEntity color) {
        if (color == null) return false;
        // Uses the 0.299/0.587/0.114 luma weights: white (255,255,255) gives 255, so false; black
        // gives 0, so true; a null entity gives false.
        int grayLevel = (int) (color.getRed() * 0.299 + color.getGreen() * 0.587 + color.getBlue() * 0.114);
        //字体颜色接近黑色，就是偏白，否则偏黑
        return grayLevel < 194;
    }
}
