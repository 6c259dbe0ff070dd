/*
 * Shared helpers for walking a JSONArray, choosing between two values and ending an Rx stream when
 * an Android lifecycle is destroyed.
 */
package com.briralia.handshop.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.CompletableSubject
import org.json.JSONArray

inline fun JSONArray.forEachIndex(action: (Any, Int) -> Unit) {
    for (index in 0 until length()) action(get(index), index)
}

/**
 * Both values are evaluated before the call, unlike an if expression.
 */
fun <T> judge(condition: Boolean, a: T, b: T): T = if (condition) a else b

/**
 * Ends the stream when [lifecycle] is destroyed. Subscribe on the main thread: the lifecycle takes
 * and drops its observer there.
 */
fun <T : Any> Observable<T>.lifecycleNor(lifecycle: Lifecycle): Observable<T> = Observable.defer {
    // defer gives every subscriber its own subject and observer, so each removes only what it
    // added.
    val destroyed = CompletableSubject.create()
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) destroyed.onComplete()
    }
    lifecycle.addObserver(observer)
    takeUntil(destroyed.toObservable<Unit>()).doFinally {
        // Removal is posted to the main thread because doFinally runs on whichever thread ends or
        // disposes the stream.
        AndroidSchedulers.mainThread().scheduleDirect { lifecycle.removeObserver(observer) }
    }
}
