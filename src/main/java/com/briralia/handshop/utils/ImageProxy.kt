/*
 * Used as with, prepareLoad, into: prepareLoad stores the url and placeholder and returns the
 * instance, and into opens the url on the io pool and sets the decoded bitmap on the main thread.
 */
package com.briralia.handshop.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.briralia.handshop.ext.getOb
import com.briralia.handshop.ext.observerIO
import com.briralia.handshop.ext.observerMain
import java.net.URL

/** Loads a picture from an http, https or file url into an ImageView, off the main thread. */
class ImageProxy private constructor(val context: Context) {
    private lateinit var url: String
    private var placeholder = 0

    fun prepareLoad(url: String, placeholder: Int) = apply {
        this.url = url
        this.placeholder = placeholder
    }

    /** Shows the placeholder, which stays when the picture can't be loaded. */
    fun into(imageView: ImageView) {
        imageView.setImageResource(placeholder)
        // url is lateinit, so calling into before prepareLoad throws here, after the placeholder
        // is set; a failed open or a null decode goes to the empty error handler.
        getOb(url).observerIO()
            .map { URL(it).openStream().use(BitmapFactory::decodeStream) }
            .observerMain()
            .subscribe({ imageView.setImageBitmap(it) }, {})
    }

    companion object {
        fun with(context: Context) = ImageProxy(context)
    }
}
