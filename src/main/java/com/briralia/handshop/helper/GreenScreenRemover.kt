/*
 * Keys out green screen on a mutable ARGB_8888 copy, reading all pixels into one array, testing
 * each, and writing the array back in one call.
 */
package com.briralia.handshop.helper

import android.graphics.Bitmap
import android.graphics.Color

object GreenScreenRemover {
    /** How far green must stand above both red and blue for a pixel to count as green screen. */
    private const val GREEN_MARGIN = 60

    /** A copy of [bitmap] with its green-screen pixels transparent and every other pixel kept. */
    fun processImage(bitmap: Bitmap): Bitmap {
        val out = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val pixels = IntArray(out.width * out.height)
        out.getPixels(pixels, 0, out.width, 0, 0, out.width, out.height)
        for (i in pixels.indices) {
            val green = Color.green(pixels[i])
            // Pure green 0,255,0 scores 255 and turns transparent; red scores -255 and white 0, so
            // both stay; alpha is never tested.
            if (green - maxOf(Color.red(pixels[i]), Color.blue(pixels[i])) > GREEN_MARGIN) {
                pixels[i] = Color.TRANSPARENT
            }
        }
        out.setPixels(pixels, 0, out.width, 0, 0, out.width, out.height)
        return out
    }
}
