/*
 * Declares a single check for whether the implementer is the first item.
 */
package com.lanvifen.race.adapter

/**
 * @description:是否第一项
 */

interface FirstItemCheck {
    fun isFirst(): Boolean
}
