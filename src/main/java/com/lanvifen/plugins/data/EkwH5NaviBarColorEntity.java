/*
 * Plain holder of one colour's red, green and blue components as public ints, with matching
 * getters.
 */
package com.lanvifen.plugins.data;

/**
 * H5 导航栏颜色，setNaviBar 与 openView 的 naviBarColor
 */
public class EkwH5NaviBarColorEntity {
    public int red;
    public int green;
    public int blue;

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
