/*
 * Gathers Rx subscriptions in one CompositeDisposable so their owner can cancel all of them with a
 * single toDispose call.
 */
package com.briralia.handshop.helper

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class DisposeHelper {
    private val disposables = CompositeDisposable()

    fun addDispose(disposable: Disposable) {
        disposables.add(disposable)
    }

    /** Disposes what was added, and still takes new work. */
    fun toDispose() {
        disposables.clear()
    }
}
