/*
 * Lets a subclass implement only fire: every onNext item goes to it, while subscription, errors
 * and completion are ignored, so a failing stream ends without any callback.
 */
package com.briralia.handshop.http

import android.content.Context
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/** An Observer that hands each value to [fire]. */
abstract class BaseObserver<T : Any>(val context: Context, showLoading: Boolean) : Observer<T> {

    abstract fun fire(value: T?)

    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) = fire(t)

    override fun onError(e: Throwable) {}

    override fun onComplete() {}
}
