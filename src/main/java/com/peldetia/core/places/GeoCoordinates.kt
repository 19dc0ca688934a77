/*
 * Places, routes and the location fix share one coordinate type.
 */
package com.peldetia.core.places

typealias GeoCoordinates = com.peldetia.core.location.GeoCoordinates
