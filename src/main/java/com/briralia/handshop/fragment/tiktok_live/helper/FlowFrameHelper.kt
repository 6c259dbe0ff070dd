/*
 * Converts a rectangle from the messages' 375x667 layout into screen pixels, as if a 9:16 area as
 * tall as the screen were centred on it.
 */
package com.briralia.handshop.fragment.tiktok_live.helper

/** Maps a frame given in the 375x667 layout of the messages onto the screen. */
object FlowFrameHelper {

    data class Frame(val left: Int, val top: Int, val width: Int, val height: Int)

    /** Width scales with a 9:16 frame filling the screen height, centred; height with the height. */
    fun locationTransform(screenW: Int, screenH: Int, left: Int, top: Int, width: Int, height: Int): Frame {
        val focusWidth = screenH * (9f / 16f)
        val wScale = focusWidth / 375f
        val hScale = screenH / 667f
        /**
         * On 320x470 the focus is 264.375 wide, so 0,100,375,300 gives left 27.8, top 70.5, width
         * 264.4, height 211.4, truncated to 27,70,264,211.
         */
        return Frame(
            (left * wScale - (focusWidth - screenW) / 2).toInt(),
            (top * hScale).toInt(),
            (width * wScale).toInt(),
            (height * hScale).toInt()
        )
    }
}
