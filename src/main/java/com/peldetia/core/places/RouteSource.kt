/*
 * Single-method contract that routes between two points and may return null.
 */
package com.peldetia.core.places

/** Resolves a driving route for one helper. */
fun interface RouteSource {
    suspend fun route(from: GeoCoordinates, to: GeoCoordinates): RouteEstimate?
}
