/* Stand-in for SuperRecycleView's AppBarStateChangeListener (library not served): only its State
 * enum is used. */
package com.superrecycleview.superlibrary.recycleview;

public abstract class AppBarStateChangeListener {
    public enum State {
        EXPANDED, COLLAPSED
    }
}
