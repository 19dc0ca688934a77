/*
 * Asks each route source in list order and returns the first non-null estimate. A source that
 * throws counts as null, and an empty list gives null.
 */
package com.peldetia.core.places

class FallbackRouteSource(private val sources: List<RouteSource>) : RouteSource {
    override suspend fun route(from: GeoCoordinates, to: GeoCoordinates): RouteEstimate? = sources.firstNotNullOfOrNull { source ->
        runCatching { source.route(from, to) }.getOrNull()
    }
}
