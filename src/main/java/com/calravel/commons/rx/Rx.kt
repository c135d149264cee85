package com.calravel.commons.rx

import io.reactivex.rxjava3.core.Single

/** A Single of what block returns, run anew for each subscriber. */
fun <T : Any> singleFromCallable(block: () -> T): Single<T> = Single.fromCallable { block() }
