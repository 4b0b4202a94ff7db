/*
 * Extension helpers that read device and app facts, map an activity to its configured display name
 * and extract readable text from views. getElementContent picks text by widget type. For plain
 * containers it recurses through traverseViewContent, which calls back into getElementContent for
 * each visible leaf. The context helpers unwrap ContextWrapper chains to find the hosting
 * activity.
 */
package com.lanvifen.autotrack.device

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.SwitchCompat
import com.lanvifen.autotrack.R
import com.lanvifen.autotrack.TrackConfig
import java.util.Collections

fun Application.getDeviceInfo(): Map<String, Any>{
    val map = hashMapOf<String,Any>()
    map["lib"]="Android"
    map["lib_version"]="1.0.0"
    map["os"]="Android"
    map["os_version"]= Build.VERSION.RELEASE?:"UNKNOWN"
    map["manufacturer"] =Build.MANUFACTURER ?: "UNKNOWN"
    val model = Build.MODEL

    map["model"] = if (model.isNullOrEmpty()) "UNKNOWN" else model.trim()
    try {
        val packageManager = this.packageManager
        val info = packageManager.getPackageInfo(this.packageName, 0)
        // If the package lookup or the label resource throws, the catch leaves app_version and
        // app_name out of the map, and the screen size is still added.
        map["app_version"]=info.versionName
        map["app_name"]=this.resources.getString(info.applicationInfo.labelRes)

    } catch (e: Exception) {
        e.printStackTrace()
    }
    val displayMetrics = this.resources.displayMetrics

    map["screen_height"] = displayMetrics.heightPixels
    map["screen_width"] = displayMetrics.widthPixels
    // The map is wrapped read-only, so mutation attempts on the returned snapshot throw.
    return Collections.unmodifiableMap(map)
}
fun Application.getDeviceId(): String{
    return try {
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun Activity.getClassCorrespondName(): String? {
    return TrackConfig.classNameMap[javaClass.simpleName]
}

fun View.getElementContent(): String? {
    val view = this
    // Order matters because the first matching branch wins. Subclasses are tested before their
    // parents: ToggleButton and CheckBox before Button, Button before TextView, RadioGroup before
    // ViewGroup.
    val elementContent = if (view is CheckBox) {
        view.text.toString()
    } else if (view is SwitchCompat) {
        // A SwitchCompat reports its on-label whatever its checked state.
        view.textOn.toString()
    } else if (view is RadioButton) {
        view.text.toString()
    } else if (view is ToggleButton) {
        val textOn = view.textOn
        val textOff = view.textOff
        if (view.isChecked) textOn.toString() else textOff.toString()
    } else if (view is Button) {
        view.text.toString()
    } else if (view is CheckedTextView) {
        view.text.toString()
    } else if (view is ActionMenuItemView) {
        view.text.toString()
    } else if (view is TextView) {
        view.text.toString()
    } else if (view is ImageView) {
        val contentDescription = view.contentDescription
        if (contentDescription.isNullOrEmpty()) "icon" else contentDescription.toString()
    } else if (view is RadioGroup) {
        try {
            val activity = view.getActivityFromView()
            if (activity != null) {
                val radioButton: RadioButton? =
                    activity.findViewById<RadioButton>(view.getCheckedRadioButtonId())
                radioButton?.text?.toString()
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    } else if (view is RatingBar) {
        view.rating.toString()
    } else if (view is SeekBar) {
        view.progress.toString()
    } else if (view is ViewGroup) {
        // Each call starts a fresh builder; see traverseViewContent for the joined format.
        view.traverseViewContent(StringBuilder())
    } else {
        null
    }
    return elementContent
}

/**
 * 从view的context中获取activity。
 */
fun View.getActivityFromView(): Activity? {
    var _activity: Activity? = null
    try {
        var _context = this.context
        if (_context is Activity) {
            _activity = _context
        } else if (_context is ContextWrapper) {
            // Follows baseContext links until it reaches an Activity or a context that is not a
            // wrapper; if the chain ends without an Activity, null is returned.
            while (_context is ContextWrapper && _context !is Activity) {
                _context = _context.baseContext
            }
            if (_context is Activity) {
                _activity = _context
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return _activity
}

/**
 * 遍历ViewGroup，得到可视子view的信息
 */
fun View.traverseViewContent(builder: StringBuilder): String {
    // Appends into the caller's builder, so recursion into nested groups builds one string. Only
    // VISIBLE children are read, and each non-null leaf text is followed by "-". For example, a
    // row with visible TextViews "OK" and "Cancel" and a GONE one gives "OK-Cancel-".
    val view = this
    try {
        if (view is ViewGroup) {
            val childCount = view.childCount
            for (i in 0 until childCount) {
                val child = view.getChildAt(i)
                if (child.visibility == View.VISIBLE) {
                    if (child is ViewGroup) {
                        child.traverseViewContent(builder)
                    } else {
                        val elementContent = child.getElementContent()
                        if (elementContent != null) {
                            builder.append(elementContent)
                            builder.append("-")
                        }
                    }
                }
            }
        } else {
            builder.append(view.getElementContent())
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return builder.toString()
}

fun View.getFragmentFromView(): Any? {
    return try {
        // Both tags are expected to be Strings; a missing tag fails the cast, and the catch
        // returns null.
        val name = getTag(R.id.lanvifen_track_tag_view_fragment_name) as String
        val name2 = getTag(R.id.lanvifen_track_tag_view_fragment_name2) as String
        // The second tag takes precedence unless it is empty. The class is instantiated
        // reflectively, so a class without an accessible no-argument constructor also yields null.
        val fragmentName = name2.ifEmpty { name }
        if (fragmentName.isNotEmpty()) Class.forName(fragmentName).newInstance() else null
    } catch (e: Exception) {
        null
    }
}

fun Context.getActivityFromContext(): Activity? {
    var _context: Context = this
    // Same unwrapping as getActivityFromView, but without exception handling.
    while (_context !is Activity && _context is ContextWrapper) {
        _context = (_context as ContextWrapper).baseContext
    }
    return _context as? Activity
}
