/*
 * Shows a list of classes as a bottom-anchored, full-width dialog with a four-column grid. Tapping
 * an item marks only that class as selected in the shared list, clears AppConfig.isDefaultClass,
 * redraws the grid and then calls the listener given to setClickListener. That listener must be
 * set before the first tap. A detach event from the adapter closes the dialog.
 */
package com.lanvifen.race.customview.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.R
import com.lanvifen.race.adapter.ClassListAdapter
import com.lanvifen.race.config.AppConfig
import com.lanvifen.race.entity.YXClass

class ClassChooseDialog(private var activity: Activity, private val classes: MutableList<YXClass>, private val classId: String) : Dialog(activity, R.style.bottom_animstyle_fast) {
  private lateinit var mClickListener:()->Unit
  fun setClickListener(l:()->Unit){
    mClickListener = l
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val window = window
    window?.setWindowAnimations(R.style.bottom_animstyle_fast)

    val params = window!!.attributes
    params.width = ViewGroup.LayoutParams.MATCH_PARENT
    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
    params.gravity = Gravity.BOTTOM
    // Pushing the edited attributes makes the window span the screen width, sit at the bottom and
    // size its height to the content.
    onWindowAttributesChanged(params)
    setCanceledOnTouchOutside(true)
    setCancelable(true)

    val root = View.inflate(activity, R.layout.dialog_class_choose, null)
    root.findViewById<ImageView>(R.id.iv_close_class_dialog).setOnClickListener {
        dismiss()
        TrackUtils.trackViewOnClick(it)
    }
    val layoutManager = GridLayoutManager(activity, 4)
    val adapter = ClassListAdapter(activity,classes,classId)
    // The argument is the tapped position; tapping position 2 of a five-item list leaves only
    // classes[2].isClick true. The adapter got this same list, so notifyDataSetChanged redraws
    // from these flags.
    adapter.setItemClickListener {
        // only the picked class stays selected
        for (i in classes.indices) {
            if (i == it) {
                classes[i].isClick = true
            }else{
                classes[i].isClick = false
            }
        }
      AppConfig.isDefaultClass = false
      adapter.notifyDataSetChanged()
      mClickListener()
    }
    // The dialog closes as soon as the adapter reports that it was detached.
    adapter.setDetachedListener{
      dismiss()
    }
    val rv = root.findViewById<RecyclerView>(R.id.rv_class)
    rv.layoutManager = layoutManager
    rv.adapter = adapter

    setContentView(root)
  }

}
