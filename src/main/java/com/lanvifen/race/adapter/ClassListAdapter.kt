/*
 * Shows a list of YXClass names and highlights one of them. When AppConfig.selectByClassId is
 * true, classId is read as a 1-based position in classList; otherwise the class whose id equals
 * the "yxClassId" saved in AppPrefs is marked. A tap saves that class's id and name to AppPrefs,
 * calls the item listener with its position and, 200 ms later, the detached listener.
 */
package com.lanvifen.race.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.R
import com.lanvifen.race.config.AppConfig
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.entity.YXClass
import com.lanvifen.race.utils.LogUtils2

/**
 * While selectByClassId is true, classId must parse as an Int, because both attach callbacks call
 * toInt on it.
 */
class ClassListAdapter(
        private val context: Context,
        private val classList: MutableList<YXClass>, private val classId: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Both listeners are lateinit, so each must be set before any item is tapped or the click
     * handler throws.
     */
    private lateinit var mListener: (Int) -> Unit
    private lateinit var mDetachedListener: () -> Unit
    private val inflater: LayoutInflater

    init {
        this.inflater = LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(group: ViewGroup, position: Int): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.item_class, group, false)
        return MyClassViewHolder(itemView)
    }


    override fun getItemCount(): Int {
        return classList.size
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.class_item).text = classList[position].name
        val classEntity: YXClass = classList[position]
        // the highlighted state is shown once and then cleared
        if (classEntity.isClick) {
            holder.itemView.findViewById<TextView>(R.id.class_item).setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.color_20B3FF
                )
            )
            holder.itemView.findViewById<TextView>(R.id.class_item).background = ContextCompat.getDrawable(context, R.drawable.item_class_click)
            classEntity.isClick = false
        } else {
            holder.itemView.findViewById<TextView>(R.id.class_item).setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.custom_text_color_6
                )
            )
            holder.itemView.findViewById<TextView>(R.id.class_item).background = ContextCompat.getDrawable(context, R.drawable.item_class_normal)
        }
        // The handler uses the position captured when the row was bound to pick the saved class
        // and to call the listener.
        holder.itemView.setOnClickListener { view: View? ->
            AppPrefs.getInstance().putString("yxClassId", classList[position].id)
            AppPrefs.getInstance().putString("yxClassName", classList[position].name)
            mListener!!.invoke(position)
            // The detached listener is wrapped in a Runnable and posted on the item view, so it
            // runs on the UI thread about 200 ms after the tap.
            holder.itemView.postDelayed(Runnable(mDetachedListener), 200)
            TrackUtils.trackViewOnClick(view)
        }
    }


    fun setItemClickListener(listener: (Int) -> Unit) {
        this.mListener = listener
    }

    fun setDetachedListener(l: () -> Unit) {
        this.mDetachedListener = l
    }

    inner class MyClassViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * A holder is attached after it is bound, so the flag set here only changes how that class
     * looks the next time a row for it is bound.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (AppConfig.selectByClassId) {
            if (classId.toInt() > 0) {
                // For example, classId "3" marks classList[2]; "0" or a negative value marks
                // nothing.
                classList[classId.toInt() - 1].isClick = true
            }

        } else {
            // "-1" is the default when no class was saved. The saved id is matched against each
            // class's id.
            val id = AppPrefs.getInstance().getString("yxClassId", "-1")
            classList.firstOrNull { it.id == id }?.isClick = true
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Runs before any row is bound, so with classId "2" the first bind of classList[1] already
        // shows it highlighted.
        if (AppConfig.selectByClassId && classId.toInt() > 0) {
            classList[classId.toInt() - 1].isClick = true
        }
        LogUtils2.logError("ClassListAdapter", "onViewAttachedToRecyclerView")
    }

}
