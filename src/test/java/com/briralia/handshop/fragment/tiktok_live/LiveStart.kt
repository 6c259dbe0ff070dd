/*
 * Reads the same private state the tests assert on, through LiveTesting's reflection helpers, and
 * prints it, so a message can be tried without writing a test.
 */
package com.briralia.handshop.fragment.tiktok_live

import android.view.View
import android.view.ViewGroup
import com.briralia.handshop.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start, left out of the tests: opens the app with the messages of -Dflow and -Dassist
 * (JOBS.md's examples without them) and prints what the live screen does.
 */
@RunWith(RobolectricTestRunner::class)
class LiveStart {
    @Test
    fun start() {
        val activity = launch(System.getProperty("flow", FLOW), System.getProperty("assist", ASSIST)).get()
        shadowOf(RuntimeEnvironment.getApplication()).shownToasts.forEach {
            // Each toast's text is read by reflection from its shadow.
            println("toast: " + shadowOf(it).field<String>("text"))
        }
        val main = activity.mainPlayer
        println("main video: ${main.link} at volume ${main.volume}, looping: ${main.isLoop}")
        val dynamicView = activity.findViewById<ViewGroup>(R.id.dynamic_view)
        // One child of the dynamic view is the main video view, so the rest are stickers.
        println("stickers: ${dynamicView.childCount - 1}")
        activity.players.forEach { (tag, player) -> println("$tag: ${player.link} at volume ${player.volume}") }
        // isShown also needs every ancestor visible and the view attached.
        println("picture-in-picture shown: " + activity.findViewById<View>(R.id.iv_flow).isShown)
    }
}
