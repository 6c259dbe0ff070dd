/*
 * Stand-in for Tencent's video player SDK, which is native code that is not served and can't run on the
 * JVM: only the members the app calls. The player plays nothing; it keeps what it was told where a run
 * can read it, reports play begin (2004) on start, and leaves progress (2005) and end (2006) to whoever
 * drives it through [listener].
 */
package com.tencent.rtmp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.rtmp.ui.TXCloudVideoView

interface ITXVodPlayListener {
    fun onPlayEvent(player: TXVodPlayer?, event: Int, param: Bundle)
    fun onNetStatus(player: TXVodPlayer?, status: Bundle?)
}

fun interface ITXSnapshotListener {
    fun onSnapshot(bmp: Bitmap?)
}

object TXLiveConstants {
    const val PLAY_EVT_PLAY_BEGIN = 2004
    const val PLAY_EVT_PLAY_PROGRESS = 2005
    const val PLAY_EVT_PLAY_END = 2006
}

class TXVodPlayer(val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var autoPlay = false
    var view: TXCloudVideoView? = null
    var listener: ITXVodPlayListener? = null
    var link: String? = null
    var volume = 0
    var isLoop = false
    var isPlaying = false
        private set

    fun setPlayerView(view: TXCloudVideoView?) {
        this.view = view
    }

    fun setVodListener(listener: ITXVodPlayListener?) {
        this.listener = listener
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun setAudioPlayoutVolume(volume: Int) {
        this.volume = volume
    }

    /**
     * Only records the url and, with auto play, posts play begin; the SDK's player loads and plays
     * the media and then reports progress and end on its own.
     */
    fun startPlay(url: String): Int {
        link = url
        isPlaying = autoPlay
        if (autoPlay) mainHandler.post {
            listener?.onPlayEvent(this, TXLiveConstants.PLAY_EVT_PLAY_BEGIN, Bundle())
        }
        return 0
    }

    /** A stopped player has nothing left to resume. */
    fun stopPlay(clearLastFrame: Boolean): Int {
        link = null
        isPlaying = false
        return 0
    }

    fun pause() {
        isPlaying = false
    }

    fun resume() {
        isPlaying = link != null
    }

    /** A still image at the link stands in for the current video frame; null when it is no picture. */
    fun snapshot(listener: ITXSnapshotListener) {
        val path = link
        mainHandler.post { listener.onSnapshot(path?.let { BitmapFactory.decodeFile(it) }) }
    }
}
