/*
 * Posts each toast to the main thread, so showToast can be called from any thread once
 * LiveActivity has set context.
 */
package com.briralia.handshop.utils

import android.content.Context
import android.widget.Toast
import com.briralia.handshop.ext.getOb
import com.briralia.handshop.ext.observerMain

object ViewUtils {
    /** The app's context, handed in at the start. */
    lateinit var context: Context

    fun showToast(text: String) {
        getOb(text).observerMain().subscribe { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }
}
