package com.lanvifen.race.activity.racehome

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * Animates the course catalogue's sections sliding in and out when a unit folds. The unit row
 * itself is refreshed in place, without the cross-fade that would make it flash.
 */
class CourseItemAnimator : DefaultItemAnimator() {
    init {
        supportsChangeAnimations = false
    }
}
