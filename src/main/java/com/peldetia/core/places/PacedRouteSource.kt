/*
 * Wraps another RouteSource and throttles only when each call starts; the delegate runs after the
 * lock is released, so slow routes can still overlap.
 */
package com.peldetia.core.places

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Spaces successive route calls by at least [minGapMillis]. Concurrent callers
 * queue on a mutex and each waits until the minimum gap since the previous
 * call has elapsed, so a burst of calls is serialized rather than rejected.
 */
class PacedRouteSource(
    private val delegate: RouteSource,
    private val minGapMillis: Long = 1_100,
    private val clock: () -> Long = System::currentTimeMillis,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) : RouteSource {

    private val mutex = Mutex()

    // Half of Long.MIN_VALUE so that lastStart + minGapMillis - clock() cannot overflow.
    private var lastStart = Long.MIN_VALUE / 2

    override suspend fun route(from: GeoCoordinates, to: GeoCoordinates): RouteEstimate? {
        mutex.withLock {
            // With a 1100 ms gap, a start at 4500 and a call at 5000 gives a 600 ms wait; the
            // first call's wait is hugely negative, so it runs at once.
            val wait = lastStart + minGapMillis - clock()
            if (wait > 0) sleep(wait)
            // The clock is read again after sleeping, so the next gap counts from this call's real
            // start.
            lastStart = clock()
        }
        return delegate.route(from, to)
    }
}
