/*
 * Draws a picture-in-picture overlay. A repeating timer asks a listener for a bitmap,
 * GreenScreenRemover processes it, and the result is shown in the given ImageView. updateLocation
 * must set a non-zero size first, or showFloatLive returns without starting anything. isWaitSnap
 * lets only one snapshot chain run at a time, and timer ticks that arrive in between are dropped.
 * dismiss hides the view and disposes the timer.
 */
package com.briralia.handshop.fragment.tiktok_live.helper

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import com.briralia.handshop.ext.observerIO
import com.briralia.handshop.helper.DisposeHelper
import com.briralia.handshop.helper.GreenScreenRemover
import com.briralia.handshop.utils.lifecycleNor
import com.briralia.handshop.http.BaseObserver
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * 画中画
 */
class PipFloatHelper(val activity: FragmentActivity, private val ivFlow: ImageView) {

    private val disposeHelper = DisposeHelper()
    var width = 0
    var height = 0
    private var left = 0
    private var top = 0
    var isShow = false
    /**
     * True from the start of a snapshot until its chain delivers, completes or fails.
     */
    var isWaitSnap = false

    interface SnapShotBitmapListener {
        fun snapShotBitmap(): Observable<Bitmap>
    }

    var snapShotBitmapListener:SnapShotBitmapListener? = null

    /**
     * The stored size gates showFloatLive. The cast requires ivFlow to sit in a RelativeLayout,
     * else it throws ClassCastException.
     */
    fun updateLocation(left: Int, top: Int, width: Int, height: Int) {
        val lp = ivFlow.layoutParams as RelativeLayout.LayoutParams
        this.left = left; this.top = top; this.width = width; this.height = height
        lp.width = width
        lp.height = height
        lp.leftMargin = left
        lp.topMargin = top
        ivFlow.layoutParams = lp
    }

    fun showFloatLive() {
        // Keeps a second call from subscribing a second timer while one is running.
        if (isShow) return
        if (width == 0 || height == 0) return
        ivFlow.visibility = View.VISIBLE
        isShow = true
        //画中画
        disposeHelper.addDispose(
            Observable.interval(150, TimeUnit.MICROSECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    snapShotBitmap()
                })
    }

    private fun snapShotBitmap() {
        // Skips the tick when no listener is set or a previous snapshot is still in flight.
        if (this.snapShotBitmapListener == null || isWaitSnap) return
        isWaitSnap = true
        snapShotBitmapListener?.snapShotBitmap()
            ?.observerIO()
            ?.flatMap {
                // The processed bitmap replaces the raw snapshot before it reaches the main
                // thread.
                Observable.just(GreenScreenRemover.processImage(it))
            }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.timeout(5, TimeUnit.SECONDS)
            ?.lifecycleNor(activity.lifecycle)
            ?.subscribe(object : BaseObserver<Bitmap>(activity, false) {
                // A source that emits nothing within 5 seconds ends here through the timeout, so
                // the flag is cleared and later ticks can retry.
                override fun onError(e: Throwable) {
                    isWaitSnap = false
                }

                override fun onComplete() {
                    isWaitSnap = false
                }

                // A null result leaves the previous image on screen but still clears the flag.
                override fun fire(value: Bitmap?) {
                    if (value != null) {
                        ivFlow.setImageBitmap(value)
                    }
                    isWaitSnap = false
                }
            })
    }

    fun dismiss() {
        ivFlow.visibility = View.GONE
        isShow = false
        // Clearing isShow above allows showFloatLive to start a new timer later.
        disposeHelper.toDispose()
    }
}
