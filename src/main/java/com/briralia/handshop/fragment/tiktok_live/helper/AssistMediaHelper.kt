/*
 * Plays helper videos next to a live stream, using one Tencent TXVodPlayer per string tag.
 * assistDataJsonParse reads a JSON command, stores the layout frame and a time-to-link table for
 * the "voice" tag, then hands playback to player() through the getOb(true).observerMain() chain.
 * player() creates each tag's player on first use in initPlayer and starts the link. The voice
 * player's progress events look up assistMap and start the "assis" player, and its begin and end
 * events go to AssistListener. Activity pause, resume and destroy events are passed on to every
 * stored player.
 */
package com.briralia.handshop.fragment.tiktok_live.helper

import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.tencent.rtmp.ITXVodPlayListener
import com.tencent.rtmp.TXLiveConstants
import com.tencent.rtmp.TXVodPlayer
import com.tencent.rtmp.ui.TXCloudVideoView
import com.briralia.handshop.ext.getOb
import com.briralia.handshop.ext.observerMain
import com.briralia.handshop.utils.forEachIndex
import com.briralia.handshop.utils.ViewUtils
import com.briralia.yslzhijia.R

import io.reactivex.subjects.PublishSubject

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * @describe 直播辅助播放
 */

class AssistMediaHelper(
        val act: FragmentActivity,
        val assiVideoView: TXCloudVideoView? = null,
        val dependView: ViewGroup? = null,
        val isSceneryLive: Boolean = false) : LifecycleEventObserver {
    private val TAG_VOICE = "voice"
    private val TAG_ASSIS = "assis"
    var assistListener: AssistListener? = null
    /**
     * Maps a voice-player progress value, already multiplied by 1000, to the link the assis player
     * should start at that moment.
     */
    private val assistMap = HashMap<Int, String>()

    /**图层信息*/
    private var frame: FlowFrameHelper.Frame? = null

    /**
     * Holds one player per tag, kept until clearPlayer; later calls for a tag reuse it.
     */
    private val playerMap = HashMap<String, TXVodPlayer>()
    /**
     * Set by each parsed command and used as the 0-200 volume of every assis start.
     */
    var assistVolume: Int = 0
    private var mattingVideoView: TXCloudVideoView? = null

    init {
        act.lifecycle.addObserver(this)
    }

    /**
     * @param volume range from 0-200
     */
    fun player(tag: String, link: String, volume: Int, isGreen: Boolean = false) {
        // An empty link returns before any player is created.
        if (link.isEmpty()) return
        // View binding happens only in initPlayer, so a later call with a different isGreen for an
        // existing tag keeps the first binding.
        if (!playerMap.containsKey(tag)) {
            playerMap[tag] = initPlayer(tag, isGreen)
        }
        val player = playerMap[tag]
        if (null != player) {
            if (player.isPlaying) {
                // Stops the running stream so the same player can start the new link.
                player.stopPlay(false)
            }
            player.setAutoPlay(true)
            // Halves the 0-200 input with integer division, e.g. 150 becomes 75 and 151 also
            // becomes 75.
            player.setAudioPlayoutVolume(volume / 2)
            player.startPlay(link)
        }
    }

    fun clearPlayer() {
        playerMap.iterator().forEach {
            it.value.stopPlay(true)
        }
        // Emptying the map makes the next player() call build new players and bind views again.
        playerMap.clear()

    }

    fun pausePlayer() {
        playerMap.iterator().forEach {
            if (it.value.isPlaying)
                it.value.pause()
        }
    }

    private fun updateLocation() {
        assiVideoView?.let {
            // The cast needs assiVideoView to sit in a RelativeLayout; with no frame the params
            // are set back unchanged.
            val layoutParams = assiVideoView.layoutParams as RelativeLayout.LayoutParams
            frame?.let { location ->
                layoutParams.width = location.width
                layoutParams.height = location.height
                layoutParams.leftMargin = location.left
                layoutParams.topMargin = location.top
            }
            it.layoutParams = layoutParams
        }
    }

    /**
     * 还原播放容器位置
     */
    fun restoreTxCloudView() {
        frame?.let {
            // Each call builds a new view and replaces every child of dependView with it; only the
            // frame's width and height are applied, not left and top.
            mattingVideoView = TXCloudVideoView(act).apply {
                id = R.id.pusher_tx_cloud_view
            }
            val layoutParams = FrameLayout.LayoutParams(it.width, it.height)
            dependView?.run {
                removeAllViews()
                addView(mattingVideoView, 0, layoutParams)
            }
        }
    }

    private fun initPlayer(tag: String, isGreen: Boolean): TXVodPlayer {
        val vodPlayer = TXVodPlayer(act)

        // Only the voice player in a non-scenery live gets a video view; the assis player and
        // scenery players play with no view set.
        if (tag == TAG_VOICE && !isSceneryLive) {
            if (isGreen) {
                restoreTxCloudView()
                vodPlayer.setPlayerView(mattingVideoView)
            } else {
                vodPlayer.setPlayerView(assiVideoView)
                updateLocation()
            }
        }

        vodPlayer.setVodListener(object : ITXVodPlayListener {
            override fun onPlayEvent(player: TXVodPlayer?, event: Int, param: Bundle) {
                when (event) {
                    // 开始播放
                    TXLiveConstants.PLAY_EVT_PLAY_BEGIN -> {
                        if (tag == TAG_VOICE) {
                            if (isGreen) {
                                frame?.let {
                                    assistListener?.showMatting(it.left, it.top, it.width, it.height)
                                }
                            } else {
                                assistListener?.goneMatting()
                            }

                        }
                    }
                    // 播放进度
                    TXLiveConstants.PLAY_EVT_PLAY_PROGRESS -> {
                        if (tag == TAG_VOICE) {
                            // The progress value is multiplied by 1000 and must match a key
                            // exactly, e.g. 12 becomes 12000, so keys that are not multiples of
                            // 1000 are never reached.
                            val time = param.getInt("EVT_PLAY_PROGRESS") * 1000
                            if (assistMap.containsKey(time)) {
                                player(TAG_ASSIS, assistMap[time] ?: "", assistVolume)
                            }
                        }
                    }

                    // 播放结束
                    TXLiveConstants.PLAY_EVT_PLAY_END -> {
                        // The finished player stays in playerMap and is started again by the next
                        // player() call for its tag; the assis tag never reports playEnd.
                        vodPlayer.stopPlay(true)
                        if (tag != TAG_ASSIS) {
                            assistListener?.playEnd(tag)
                        }
                    }
                }
            }

            override fun onNetStatus(player: TXVodPlayer?, status: Bundle?) {
            }
        })
        return vodPlayer
    }

    @Throws(JSONException::class)
    fun assistDataJsonParse(json: String, screenW: Int, screenH: Int) {
        with(JSONObject(json)) {
            val tag = optString("tag")
            val volume = optInt("volume")
            assistVolume = optInt("assistVolume")
            val link = optString("link")
            val isGreen = optBoolean("isGreen", false)
            ViewUtils.showToast("-----开始助播---" + tag)
            if (tag == TAG_VOICE) {
                // For the voice tag, the command must hold a frame object and an assistList array;
                // a missing assistList makes getJSONArray throw JSONException.
                val frameObj = optJSONObject("frame")
                val left = frameObj.optInt("left")
                val top = frameObj.optInt("top")
                val width = frameObj.optInt("width")
                val height = frameObj.optInt("height")
                // The stored frame is later read by updateLocation, restoreTxCloudView and the
                // showMatting callback.
                frame = FlowFrameHelper.locationTransform(screenW, screenH, left, top, width, height)
                val jsonArray = this.getJSONArray("assistList")
                // The old table is dropped first; items that are not arrays are skipped, and a
                // repeated key keeps its last link.
                assistMap.clear()
                jsonArray.forEachIndex { any, _ ->
                    if (any is JSONArray) {
                        val key = any.optInt(0)
                        val value = any.optString(1)
                        assistMap[key] = value
                    }
                }

            }
            // Playback is deferred through the observable chain, not run inside the parse.
            getOb(true).observerMain().map {
                //切换到主线程播放
                player(tag, link, volume, isGreen)
            }.subscribe()
        }
    }

    /**
     * Receives events only from the voice player (matting show or hide) and the end of every tag
     * except assis.
     */
    interface AssistListener {
        fun showMatting(left: Int, top: Int, width: Int, height: Int)
        fun goneMatting()
        fun playEnd(tag: String)
    }

    /**截图*/
    fun rxSnapshotBitmap(): PublishSubject<Bitmap> {
        // A PublishSubject gives a subscriber only the items sent after it subscribes. If no voice
        // player is playing, the subject never emits or completes.
        val subject: PublishSubject<Bitmap> = PublishSubject.create<Bitmap>()
        playerMap[TAG_VOICE]?.let {
            if (it.isPlaying) {
                it.snapshot { bmp ->
                    if (bmp != null) subject.onNext(bmp)
                    else subject.onComplete()
                }
            }
        }
        return subject
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_DESTROY -> {
                // On destroy, all players are stopped and dropped before both video views are
                // destroyed.
                getOb(true).observerMain().map {
                    clearPlayer()
                    assiVideoView?.onDestroy()
                    mattingVideoView?.onDestroy()
                }.subscribe()

            }
            Lifecycle.Event.ON_PAUSE -> {
                getOb(true).observerMain().map {
                    pausePlayer()
                }.subscribe()
            }
            Lifecycle.Event.ON_RESUME -> {
                getOb(true).observerMain().map {
                    // Resume is called on every stored player, including ones that were not
                    // paused.
                    playerMap.values.forEach { it.resume() }
                }.subscribe()
            }
            else -> {}
        }
    }


}
