/*
 * Starts the intro audio once the player is prepared and mirrors its progress onto the fragment's
 * bar. It swaps the rotating loading icon for an animated volume drawable and starts playback. It
 * then polls on a background coroutine every 250 ms, posting each percentage to the main thread.
 * The poll ends at 100 percent or at the first exception, such as the fragment's view being gone.
 */
package com.lanvifen.race.activity.racehome

import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.widget.ImageView
import android.widget.ProgressBar

import com.lanvifen.race.R
import com.lanvifen.race.entity.RaceVideoEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class IntroPreparedListener(
    private val player: MediaPlayer,
    private val frag: RaceVideoFrag,
    private val entity: RaceVideoEntity
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        frag.view!!.findViewById<ImageView>(R.id.exam_play_audio_iv).clearAnimation()
        frag.view!!.findViewById<ImageView>(R.id.exam_play_audio_iv)
            .setImageResource(R.drawable.volume_icon_roll_exam)
        (frag.view!!.findViewById<ImageView>(R.id.exam_play_audio_iv).drawable as AnimationDrawable).start()
        player.start()
        // 每250ms刷新一次播放进度，直到播放完毕
        GlobalScope.launch {
            try {
                var playPer = 0f
                while (playPer < 100) {
                    // For example, 3000 ms played of 12000 ms gives 25f, which the bar shows as
                    // 25.
                    playPer = player.currentPosition.toFloat() / player.duration * 100
                    withContext(Dispatchers.Main) {
                        frag.view!!.findViewById<ProgressBar>(R.id.exam_play_audio_pb).progress = playPer.toInt()
                    }
                    delay(250)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
