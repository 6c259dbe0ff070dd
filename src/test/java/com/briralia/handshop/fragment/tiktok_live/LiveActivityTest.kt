/*
 * Robolectric tests that start the app's launcher activity with JSON messages, then use reflection
 * to read what the helpers asked of the stub players and views. The stub plays nothing, so tests
 * fire its listener events by hand. They pump the main looper with idle or waitFor, because
 * parsing is posted and pictures decode on other threads.
 */
package com.briralia.handshop.fragment.tiktok_live

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.briralia.handshop.R
import com.briralia.handshop.fragment.tiktok_live.helper.AssistMediaHelper
import com.briralia.handshop.fragment.tiktok_live.helper.MultiMediaV1Helper
import com.briralia.handshop.utils.lifecycleNor
import com.tencent.rtmp.TXLiveConstants.PLAY_EVT_PLAY_BEGIN
import com.tencent.rtmp.TXLiveConstants.PLAY_EVT_PLAY_END
import com.tencent.rtmp.ui.TXCloudVideoView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {
    /** A still frame of the voice track: green screen, red, white. */
    private fun picture() = File.createTempFile("frame", ".png").also {
        // Pointing the voice link at this 3x1 PNG makes the stub's snapshot decode these pixels as
        // the video frame.
        val image = BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, Color.GREEN)
        image.setRGB(1, 0, Color.RED)
        image.setRGB(2, 0, Color.WHITE)
        ImageIO.write(image, "png", it)
    }

    private fun place(view: View) = (view.layoutParams as RelativeLayout.LayoutParams)
        .run { listOf(leftMargin, topMargin, width, height) }

    @Test
    fun startFeedsTheMessagesAndShowsTheErrorOfARejectedOne() {
        // The flow lacks flow_volume, so org.json's message is toasted and the main player gets no
        // link, while the assist message still plays.
        val activity = launch("""{"flow_video": ["/v/a.mp4"]}""", ASSIST).get()
        assertTrue(ShadowToast.showedToast("No value for flow_volume"))
        assertNull(activity.mainPlayer.link)
        assertEquals("/v/voice.mp4", activity.players["voice"]!!.link)
    }

    @Test
    fun mainListMovesOnAtPlayEndAndStartsOverShuffled() {
        val activity = launch(FLOW, null).get()
        val player = activity.mainPlayer
        // The |A suffix is cut from the link, the volume is the list's first number, and turn set
        // 1 does not loop.
        assertEquals(listOf("/v/a.mp4", 80, false), listOf(player.link, player.volume, player.isLoop))
        player.fire(PLAY_EVT_PLAY_END)
        assertEquals("/v/b.mp4", player.link)
        // This end runs past the last entry, so the list is reshuffled; only its contents and that
        // its head plays are checked.
        player.fire(PLAY_EVT_PLAY_END)
        val list = activity.field<MultiMediaV1Helper>("multiMediaHelper").field<List<String>>("mainVideoList")
        assertEquals(setOf("/v/a.mp4", "/v/b.mp4"), list.toSet())
        assertEquals(list[0], player.link)
    }

    @Test
    fun turnSetZeroLoopsAndAMessageWithoutStickerStillPlays() {
        val activity = launch("""{"flow_turn_set": 0, "flow_volume": [50], "flow_video": ["/v/a.mp4", "/v/b"]}""", null).get()
        val player = activity.mainPlayer
        // Turn set 0 loops the first video, so an end leaves the link there instead of moving to
        // /v/b.
        player.fire(PLAY_EVT_PLAY_END)
        assertEquals(listOf("/v/a.mp4", 50, true), listOf(player.link, player.volume, player.isLoop))
        // The only child is the main video view: without sticker fields no sticker is added.
        assertEquals(1, activity.findViewById<ViewGroup>(R.id.dynamic_view).childCount)
    }

    @Test
    fun stickerIsPlacedByLevelAndShowsThePlaceholderUntilThePictureArrives() {
        val below = launch(FLOW, null).get().findViewById<ViewGroup>(R.id.dynamic_view)
        // With video level 1 and sticker level 2 the sticker is child 0, beneath the video; with
        // video level 3 it becomes child 1.
        val sticker = below.getChildAt(0) as ImageView
        assertTrue(below.getChildAt(1) is TXCloudVideoView)
        // On 320x470, 20,40,100,60 maps to left 14.1 + 27.8 = 41.9, top 28.2, width 70.5, height
        // 42.3, then truncates.
        assertEquals(listOf(41, 28, 70, 42), place(sticker))
        assertEquals(R.drawable.ic_default_color, shadowOf(sticker.drawable).createdFromResId)

        val flow = FLOW.replace("file:///s/sticker.png", picture().toURI().toString()).replace("\"video\": 1", "\"video\": 3")
        val above = launch(flow, null).get().findViewById<ViewGroup>(R.id.dynamic_view).getChildAt(1) as ImageView
        // The picture decodes on the io pool, so the looper is pumped until the 3-wide bitmap
        // arrives.
        waitFor { (above.drawable as BitmapDrawable).bitmap.width == 3 }
    }

    @Test
    fun activityLifecycleReachesTheMainPlayer() {
        val controller = launch(FLOW, null)
        val player = controller.get().mainPlayer
        controller.pause()
        assertFalse(player.isPlaying)
        controller.resume()
        assertTrue(player.isPlaying)
        assertFalse(player.view!!.isDestroyed)
        controller.pause().stop().destroy()
        assertNull(player.link)
    }

    @Test
    fun assistMessageToastsThenPlaysTheVoiceAtHalfVolumeInTheFrame() {
        val activity = launch(null, ASSIST).get()
        assertTrue(ShadowToast.showedToast("-----开始助播---voice"))
        val voice = activity.players["voice"]!!
        // Volume 150 is halved to 75, and with isGreen false the voice renders in the assist video
        // view.
        assertEquals(listOf("/v/voice.mp4", 75), listOf(voice.link, voice.volume))
        assertSame(activity.findViewById(R.id.assist_video_view), voice.view)
        // The 320x470 screen is not 9:16: the 264-wide focus is centred.
        assertEquals(listOf(27, 70, 264, 211), place(voice.view!!))
    }

    @Test
    fun assistMessagesOfOtherTagsPlayAudioOnlyAndEmptyOrIncompleteOnesPlayNothing() {
        val activity = launch(null, null).get()
        // A tag other than voice plays audio only, at half its volume, so 100 gives 50; an empty
        // link makes no player.
        activity.assist.assistDataJsonParse("""{"tag": "music", "volume": 100, "link": "/v/m.mp3"}""", 320, 470)
        activity.assist.assistDataJsonParse("""{"tag": "voice", "link": "", "frame": {}, "assistList": []}""", 320, 470)
        idle()
        assertEquals(setOf("music"), activity.players.keys)
        assertNull(activity.players["music"]!!.view)
        assertEquals(50, activity.players["music"]!!.volume)
        // A voice message with a link but incomplete fields throws instead of playing.
        assertThrows(JSONException::class.java) {
            activity.assist.assistDataJsonParse("""{"tag": "voice", "link": "/v/v.mp4", "frame": {}}""", 320, 470)
        }
    }

    @Test
    fun voiceProgressStartsTheListedClipsAtHalfTheAssistVolume() {
        val activity = launch(null, ASSIST).get()
        val voice = activity.players["voice"]!!
        // Progress counts seconds and assistList counts milliseconds: 2 s is before 3000, so no
        // clip has started yet.
        voice.progress(2)
        assertNull(activity.players["assis"])
        // 3 s reaches 3000 ms: clip1 starts on a player tagged assis at the assist volume 120
        // halved to 60.
        voice.progress(3)
        val clip = activity.players["assis"]!!
        assertEquals(listOf("/v/clip1.mp3", 60), listOf(clip.link, clip.volume))
        // 8 s reaches 8000 ms; the same player switches to clip2.
        voice.progress(8)
        assertEquals("/v/clip2.mp3", clip.link)
    }

    @Test
    fun playBeginHidesTheMattingAndEndsStopAndReachTheListenerButAClipsEnd() {
        val activity = launch(null, ASSIST).get()
        val events = mutableListOf<String>()
        activity.assist.assistListener = object : AssistMediaHelper.AssistListener {
            override fun showMatting(left: Int, top: Int, width: Int, height: Int) { events += "show" }
            override fun goneMatting() { events += "gone" }
            override fun playEnd(tag: String) { events += "end $tag" }
        }
        val voice = activity.players["voice"]!!
        voice.fire(PLAY_EVT_PLAY_BEGIN)
        voice.progress(3)
        val clip = activity.players["assis"]!!
        // A clip's end adds no event; once the voice ends, the clip and voice players both have no
        // link.
        clip.fire(PLAY_EVT_PLAY_END)
        voice.fire(PLAY_EVT_PLAY_END)
        assertEquals(listOf("gone", "end voice"), events)
        assertEquals(listOf(null, null), listOf(clip.link, voice.link))
    }

    @Test
    fun greenVoiceFloatsKeyedSnapshotsUntilHiddenOrEnded() {
        // Turns isGreen on, the message's only false, and points the voice link at the 3x1
        // picture.
        val assist = ASSIST.replace("false", "true").replace("/v/voice.mp4", picture().path)
        val activity = launch(null, assist).get()
        val voice = activity.players["voice"]!!
        val matting = activity.findViewById<ViewGroup>(R.id.depend_view).getChildAt(0)
        // Green mode renders the voice in a new view in depend_view, not in the assist video view.
        assertEquals(R.id.pusher_tx_cloud_view, matting.id)
        assertSame(matting, voice.view)
        val ivFlow = activity.findViewById<ImageView>(R.id.iv_flow)
        assertEquals(View.VISIBLE, ivFlow.visibility)
        assertEquals(listOf(27, 70, 264, 211), place(ivFlow))
        waitFor { ivFlow.drawable != null }
        val frame = (ivFlow.drawable as BitmapDrawable).bitmap
        // Pure green scores 255, above the margin of 60, and turns transparent; red and white
        // stay.
        assertEquals(listOf(Color.TRANSPARENT, Color.RED, Color.WHITE), (0..2).map { frame.getPixel(it, 0) })

        activity.assist.assistListener!!.goneMatting()
        assertEquals(View.GONE, ivFlow.visibility)
        // Clearing and waiting twice while hidden shows that no snapshot is set after goneMatting.
        repeat(2) {
            ivFlow.setImageDrawable(null)
            Thread.sleep(100)
            idle()
        }
        assertNull(ivFlow.drawable)
        voice.fire(PLAY_EVT_PLAY_BEGIN)
        waitFor { ivFlow.drawable != null }
        // The voice's end reaches playEnd with voice, which dismisses the float.
        voice.fire(PLAY_EVT_PLAY_END)
        assertEquals(View.GONE, ivFlow.visibility)
    }

    @Test
    fun activityLifecyclePausesThenReleasesTheAssistPlayers() {
        val controller = launch(null, ASSIST)
        val voice = controller.get().players["voice"]!!
        controller.pause()
        idle()
        // Pause keeps the link, and the stub's resume plays only while a link is set.
        assertEquals(listOf(false, "/v/voice.mp4"), listOf(voice.isPlaying, voice.link))
        controller.resume()
        idle()
        assertTrue(voice.isPlaying)
        controller.pause().stop().destroy()
        idle()
        assertNull(voice.link)
        assertTrue(controller.get().findViewById<TXCloudVideoView>(R.id.assist_video_view).isDestroyed)
    }

    @Test
    fun lifecycleNorEndsTheStreamAtDestroyAndLeavesNoObserverOnceOver() {
        // The registry passes the owner to observers but never asks it for its lifecycle, so this
        // getter may throw.
        val lifecycle = LifecycleRegistry(object : LifecycleOwner {
            override val lifecycle get() = throw UnsupportedOperationException()
        })
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        Observable.just(1).lifecycleNor(lifecycle).test().assertComplete()
        idle()
        // doFinally posts the removal, so the count is 0 only after idle.
        assertEquals(0, lifecycle.observerCount)
        val endless = PublishSubject.create<Int>().lifecycleNor(lifecycle).test()
        // ON_DESTROY completes the subject, and takeUntil ends a stream that never completes by
        // itself.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        endless.assertComplete()
    }
}
