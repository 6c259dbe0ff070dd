/*
 * Shared test setup: example messages, a launcher that starts the manifest's launcher activity
 * with them as extras, main-looper pumping, and reflection accessors for the helpers' private
 * players. fire and progress call the player's listener directly, since the stub player never
 * reports progress or end on its own.
 */
package com.briralia.handshop.fragment.tiktok_live

import android.os.Bundle
import android.os.Looper
import com.briralia.handshop.fragment.tiktok_live.helper.AssistMediaHelper
import com.briralia.handshop.fragment.tiktok_live.helper.MultiMediaV1Helper
import com.tencent.rtmp.TXLiveConstants
import com.tencent.rtmp.TXVodPlayer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The example messages of JOBS.md. */
const val FLOW = """{"flow_turn_set": 1, "flow_volume": [80], "flow_video": ["/v/a.mp4|A", "/v/b.mp4|B"],
    "flow_sticker": "file:///s/sticker.png",
    "flow_sticker_set": {"left": 20, "top": 40, "width": 100, "height": 60},
    "flow_level": {"video": 1, "sticker": 2}}"""
/**
 * assistList times are milliseconds of voice progress, so the clips start at 3 s and 8 s.
 */
const val ASSIST = """{"tag": "voice", "volume": 150, "assistVolume": 120, "link": "/v/voice.mp4", "isGreen": false,
    "frame": {"left": 0, "top": 100, "width": 375, "height": 300},
    "assistList": [[3000, "/v/clip1.mp3"], [8000, "/v/clip2.mp3"]]}"""

/** Starts the app's launcher activity as Android would, with the two messages as its extras. */
fun launch(flow: String?, assist: String?): ActivityController<out LiveActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        .putExtra(LiveActivity.EXTRA_FLOW, flow)
        .putExtra(LiveActivity.EXTRA_ASSIST, assist)
    // Resolves the launcher activity named by the manifest; asSubclass fails unless it is
    // LiveActivity or a subclass.
    val activity = Class.forName(intent.component!!.className).asSubclass(LiveActivity::class.java)
    // setup runs create through visible; idle then runs the posted parses.
    return Robolectric.buildActivity(activity, intent).setup().also { idle() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main thread until [done], while other threads work. */
fun waitFor(done: () -> Boolean) {
    // 500 rounds of at least 10 ms give other threads about five seconds before the test fails.
    repeat(500) {
        idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).let {
    it.isAccessible = true
    it.get(this) as T
}

val LiveActivity.mainPlayer: TXVodPlayer
    get() = field<MultiMediaV1Helper>("multiMediaHelper").field("videoPlayer")
val LiveActivity.assist: AssistMediaHelper get() = field("assistMediaHelper")
val LiveActivity.players: Map<String, TXVodPlayer> get() = assist.field("playerMap")

/** Reports [event] as the SDK would. */
fun TXVodPlayer.fire(event: Int, param: Bundle = Bundle()) = listener!!.onPlayEvent(this, event, param)

/**
 * Progress is given in whole seconds under EVT_PLAY_PROGRESS.
 */
fun TXVodPlayer.progress(seconds: Int) = fire(TXLiveConstants.PLAY_EVT_PLAY_PROGRESS, Bundle().apply { putInt("EVT_PLAY_PROGRESS", seconds) })
