/* Stand-in for the video view of Tencent's player SDK (not served): a plain FrameLayout. */
package com.tencent.rtmp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class TXCloudVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    var isDestroyed = false
        private set

    /** Nothing renders here, so pausing and resuming keep nothing. */
    fun onPause() {}

    fun onResume() {}

    /**
     * Only raises the flag, where the SDK view releases its rendering resources.
     */
    fun onDestroy() {
        isDestroyed = true
    }
}
