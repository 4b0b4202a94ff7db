/*
 * Binds a list of teacher introductions into a RecyclerView. onCreateViewHolder inflates one item
 * layout whatever the view type. onBindViewHolder passes the item at each position to
 * TeacherHolder.bindTeacher, which loads the avatar and sets the description text. The list is
 * held as given, so callers must notify the adapter after changing it.
 */
package com.lanvifen.race.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvifen.race.ImageLoader2
import com.lanvifen.race.R
import com.lanvifen.race.entity.TeacherIntroductionBean

class TeacherAdapter(private val mTeachers: List<TeacherIntroductionBean>) : RecyclerView.Adapter<TeacherAdapter.TeacherHolder>() {


    inner class TeacherHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindTeacher(teacher: TeacherIntroductionBean) {

            // The avatar from teacher.img is loaded through ImageLoader2, with the default head
            // image as a placeholder.
            ImageLoader2.with(itemView)
                    .load(teacher.img)
                    .placeholder(R.mipmap.center_normal_head)
                    .into(itemView.findViewById<AppCompatImageView>(R.id.teacher_iv_avatar))

            itemView.findViewById<AppCompatTextView>(R.id.teacher_tv_intro).apply {
                text = teacher.description
            }
        }

    }

    override fun onBindViewHolder(holder: TeacherHolder, position: Int) {
        holder.bindTeacher(mTeachers[position])
    }

    override fun getItemCount(): Int {
        return mTeachers.size
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeacherHolder {
        // Inflating against the parent with attachToRoot false gives the row RecyclerView layout
        // params without adding it, since RecyclerView adds the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_teacher_introduction, parent, false)
        return TeacherHolder(view)
    }
}
