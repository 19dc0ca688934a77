/*
 * Decodes the encoded polyline format (five decimals) that both Google Routes and OSRM return.
 */
package com.peldetia.core.places

/** Each point is stored as the zig-zag varint difference from the previous one, in 1e-5 degrees. */
internal fun decodePolyline(encoded: String): List<GeoCoordinates> {
    val points = mutableListOf<GeoCoordinates>()
    var index = 0
    var latitude = 0
    var longitude = 0
    fun next(): Int {
        var result = 0
        var shift = 0
        var chunk: Int
        do {
            chunk = encoded[index++].code - 63
            result = result or ((chunk and 0x1f) shl shift)
            shift += 5
        } while (chunk >= 0x20)
        return if (result and 1 != 0) (result shr 1).inv() else result shr 1
    }
    while (index < encoded.length) {
        latitude += next()
        longitude += next()
        points += GeoCoordinates(latitude / 1e5, longitude / 1e5)
    }
    return points
}
