/*
 * Wraps one value as a single-item Observable, and moves the work downstream of the call onto the
 * Android main thread or the io pool.
 */
package com.briralia.handshop.ext

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

fun <T : Any> getOb(value: T): Observable<T> = Observable.just(value)

fun <T : Any> Observable<T>.observerMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Observable<T>.observerIO(): Observable<T> = observeOn(Schedulers.io())
