/*
 * Gives the item at adapter position 0 only a top offset of topSpace, and every other item only a
 * bottom offset of space.
 */
package com.lanvifen.race.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacesItemDecoration(private var space: Int, private var topSpace: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.bottom = this.space
        } else {
            outRect.top = this.topSpace
        }
    }
}
