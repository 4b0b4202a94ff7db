/*
 * Snaps a RecyclerView as LinearSnapHelper does, but while the shared static atEdge flag is true,
 * a fling gets zero scroll distance on both axes. Otherwise it logs each computed distance and
 * returns a freshly computed result from the parent.
 */
package com.lanvifen.race.utils;

import android.util.Log;

import androidx.recyclerview.widget.LinearSnapHelper;

public class RecyclerLinearSnapHelper extends LinearSnapHelper {
    public static boolean atEdge = false;

    @Override
    public int[] calculateScrollDistance(int velocityX, int velocityY) {
        if (atEdge) {
            return new int[2];
        }
        int[] ints = super.calculateScrollDistance(velocityX, velocityY);
        for (int i : ints) {
            Log.e("tests", "==i==" + i);
        }
        return super.calculateScrollDistance(velocityX, velocityY);
    }
}
