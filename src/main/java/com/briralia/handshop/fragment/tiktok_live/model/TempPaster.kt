/*
 * Holds the flow message's sticker: jsonParse takes the url text as it is, the rectangle from the
 * sticker-set object and the video and sticker layer numbers from the level object.
 */
package com.briralia.handshop.fragment.tiktok_live.model

import org.json.JSONObject

/** The main flow's sticker: its url, and its place in the 375x667 layout. */
class TempPaster(
    val pasterUrl: String,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
    val levelVideo: Int,
    val levelPaster: Int
) {
    companion object {
        /** Empty texts, as a message without a sticker gives them, parse to an empty url and zeros. */
        fun jsonParse(flowLevel: String, flowStickerSet: String, flowSticker: String): TempPaster {
            // optInt gives 0 for a missing or non-numeric key, so only text that is not a JSON
            // object makes jsonParse throw JSONException.
            val set = JSONObject(flowStickerSet.ifEmpty { "{}" })
            val level = JSONObject(flowLevel.ifEmpty { "{}" })
            return TempPaster(
                flowSticker,
                set.optInt("left"),
                set.optInt("top"),
                set.optInt("width"),
                set.optInt("height"),
                level.optInt("video"),
                level.optInt("sticker")
            )
        }
    }
}
