/*
 * A permission action that ignores the permission list it receives.
 */
package com.lanvifen.race.activity.racehome

import com.yanzhenjie.permission.Action

internal object EmptyPermissionCallback : Action<List<String>> {
    override fun onAction(data: List<String>) {}
}
