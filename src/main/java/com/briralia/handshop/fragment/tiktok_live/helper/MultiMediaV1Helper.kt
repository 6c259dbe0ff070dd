/*
 * Plays a list of background videos in a TXVodPlayer bound to the cloud video view, and places one
 * sticker image into a container, both driven by a JSON config. The constructor registers the
 * helper as an observer of the activity lifecycle, so pause, resume and destroy are forwarded to
 * the player and the view. Nothing plays until mainVideoDataJsonParse has filled the turn mode,
 * the volume and the URL list. It then starts the current video and adds the sticker on the UI
 * thread. In turn mode 1 the end-of-play event moves to the next video, and in mode 0 the player
 * loops one video.
 */
package com.briralia.handshop.fragment.tiktok_live.helper

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.tencent.rtmp.ITXVodPlayListener
import com.tencent.rtmp.TXLiveConstants
import com.tencent.rtmp.TXVodPlayer
import com.tencent.rtmp.ui.TXCloudVideoView
import com.briralia.handshop.R
import com.briralia.handshop.fragment.tiktok_live.model.TempPaster
import com.briralia.handshop.utils.forEachIndex
import com.briralia.handshop.utils.judge
import com.briralia.handshop.utils.ImageProxy
import org.json.JSONException
import org.json.JSONObject

class MultiMediaV1Helper(
    val act: FragmentActivity,
    val mainVideoView: TXCloudVideoView? = null,
    val dynamicView: ViewGroup
) : LifecycleEventObserver {

    /**
     * Playback mode read from "flow_turn_set" (0 when absent): 0 turns on looping, 1 advances on
     * each end event, and any other value plays the current video once and stops.
     */
    private var flowTurnSet = 0
    /**
     * Taken from the first element of "flow_volume" and passed to setAudioPlayoutVolume before
     * every start.
     */
    private var mainVideoVolume = 0
    /**
     * Index into mainVideoList, kept below its size by the end handler, which wraps it to 0.
     */
    private var curPlayIndex = 0
    private val videoPlayer = TXVodPlayer(act)
    /**
     * Holds only the part before the first "|" of each "flow_video" entry.
     */
    private val mainVideoList = arrayListOf<String>()

    init {
        act.lifecycle.addObserver(this)
        videoPlayer.setPlayerView(mainVideoView)
        videoPlayer.setVodListener(object : ITXVodPlayListener {
            override fun onPlayEvent(player: TXVodPlayer?, event: Int, param: Bundle) {
                // Example with 3 videos: index 2 ends, index resets to 0 and the list is
                // reshuffled, so each round plays in a fresh order (the first video of a new round
                // may repeat the one just finished).
                if (event == TXLiveConstants.PLAY_EVT_PLAY_END) {
                    if (flowTurnSet == 1) {
                        if (curPlayIndex < mainVideoList.size - 1) {
                            curPlayIndex ++
                        } else {
                            curPlayIndex = 0
                            mainVideoList.shuffle()
                        }
                        playMainVideo()
                        return
                    }
                }
            }

            override fun onNetStatus(player: TXVodPlayer?, status: Bundle?) {

            }
        })
    }

    /**
     * Player and view calls are posted with runOnUiThread so they run on the main thread whatever
     * thread delivers the event.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                act.runOnUiThread {
                    videoPlayer.pause()
                    mainVideoView?.onPause()
                }
            }
            Lifecycle.Event.ON_RESUME -> {
                act.runOnUiThread {
                    videoPlayer.resume()
                    mainVideoView?.onResume()
                }
            }
            Lifecycle.Event.ON_DESTROY -> {
                act.runOnUiThread {
                    videoPlayer.stopPlay(true)
                    mainVideoView?.onDestroy()
                }
            }
            else -> {}
        }
    }

    /**
     * Throws when "flow_volume" is missing or empty, or when "flow_video" is not an array. Entries
     * are appended and never cleared, so calling this twice makes the list longer.
     */
    @Throws(JSONException::class)
    fun mainVideoDataJsonParse(json: String) {

        val jsonObject = JSONObject(json)
        flowTurnSet = jsonObject.optInt("flow_turn_set")
        mainVideoVolume = jsonObject.getJSONArray("flow_volume").getInt(0)

        if (jsonObject.has("flow_video")) {
            val flowVideos = jsonObject.getJSONArray("flow_video")
            flowVideos.forEachIndex { video, _ ->
                mainVideoList.add(video.toString().split("|")[0])
            }
        }

        // optString yields an empty string for a missing key, and these raw strings are handed to
        // TempPaster.jsonParse.
        val flow_sticker = jsonObject.optString("flow_sticker")
        val flow_sticker_set = jsonObject.optString("flow_sticker_set")
        val flow_level = jsonObject.optString("flow_level")

        val tempPaster = TempPaster.jsonParse(flow_level, flow_sticker_set, flow_sticker)

        // The video starts before the sticker view is inserted.
        act.runOnUiThread {
            playMainVideo()
            initPaster(tempPaster)
        }
    }


    private fun initPaster(tempPaster: TempPaster) {
        // With no sticker URL, no view is added.
        if (tempPaster.pasterUrl.isNullOrEmpty()) return
        val iv = ImageView(act)
        iv.scaleType = ImageView.ScaleType.CENTER

        // Width of a 9:16 frame filling the view height, scaled from a 375x667 layout. For a
        // 720x1600 view: focus width 900, wScale 2.4, and left shifts by (900-720)/2 = 90 to
        // centre the crop.
        val (left, top, width, height) = FlowFrameHelper.locationTransform(
            dynamicView.width, dynamicView.height,
            tempPaster.left, tempPaster.top, tempPaster.width, tempPaster.height
        )

        val lp: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
            width,
            height
        )

        // A margin is set only when it is positive, so zero or negative offsets leave the sticker
        // at the container's left or top edge.
        if (left > 0) lp.leftMargin = left
        if (top > 0) lp.topMargin = top

        // addView inserts at this child index, and earlier children draw behind later ones.
        // Comparing the video and sticker levels therefore decides whether the sticker sits under
        // or over the first existing child.
        val position = judge(tempPaster.levelVideo > tempPaster.levelPaster, 1, 0)

        dynamicView.addView(iv, position, lp)
        ImageProxy.with(act).prepareLoad(tempPaster.pasterUrl, R.drawable.ic_default_color)
            .into(iv)
    }


    private fun playMainVideo() {
        // Returns while the list is still empty, for example before any parse or when "flow_video"
        // is absent.
        if (mainVideoList.isEmpty()) return
        val videoPath = mainVideoList[curPlayIndex]
        // Looping is left off in turn mode, so PLAY_EVT_PLAY_END fires and the listener can
        // advance.
        if (flowTurnSet == 0) {
            videoPlayer.isLoop = true
        }
        videoPlayer.setAudioPlayoutVolume(mainVideoVolume)
        videoPlayer.setAutoPlay(true)
        videoPlayer.startPlay(videoPath)
    }
}
