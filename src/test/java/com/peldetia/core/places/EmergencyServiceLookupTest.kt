/*
 * Serves fixed Places and OSRM responses from a local JDK HttpServer and runs the
 * emergency-service lookup and the route sources against it. Each route handler logs the request
 * into requests before replying, so tests can check both the parsed results and what was sent. The
 * first test runs EmergencyServiceFlowCoordinator for a police incident and collects flow states
 * and results through its reporters. The second builds the fallback route chain with an empty
 * Routes key and expects OSRM to answer.
 */
package com.peldetia.core.places

import com.peldetia.core.emergencyengine.EmergencyServiceFlowState
import com.peldetia.core.emergencyengine.EmergencySnapshot
import com.peldetia.core.emergencyengine.IncidentType
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmergencyServiceLookupTest {
    /** Method, path, field mask or user agent, and body of each request the server got. */
    private val requests = mutableListOf<String>()
    /**
     * Bound to port 0 so the OS picks a free port, which base then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Places: two police stations, the farther one listed first.
        route("/v1/places:searchNearby") {
            """{"places":[
                {"id":"far","location":{"latitude":14.62,"longitude":121.0}},
                {"id":"near","location":{"latitude":14.601,"longitude":121.0}}]}"""
        }
        // Only the far station has an address and an international number; the near one has a
        // national number only.
        route("/v1/places/far") {
            """{"internationalPhoneNumber":"+63 917 000 0002","displayName":{"text":"Station 2"},"formattedAddress":"Far St"}"""
        }
        route("/v1/places/near") { """{"nationalPhoneNumber":"0917 000 0001","displayName":{"text":"Station 1"}}""" }
        // OSRM: 0.01 degrees due north, as a two-point polyline.
        route("/route/v1/driving/121.0,14.6;121.0,14.61") {
            """{"code":"Ok","routes":[{"duration":95.4,"distance":1112.0,"geometry":"_qbxA_yoaVo}@?"}]}"""
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    /**
     * createContext matches paths by prefix, so each route also answers longer paths that begin
     * with its string.
     */
    private fun HttpServer.route(path: String, body: () -> String) = createContext(path) { exchange ->
        val headers = exchange.requestHeaders
        // Logs the field-mask header for Places calls, and the User-Agent when no field mask is
        // sent.
        requests += listOf(
            exchange.requestMethod,
            exchange.requestURI.path,
            headers.getFirst("X-Goog-FieldMask") ?: headers.getFirst("User-Agent"),
            exchange.requestBody.bufferedReader().readText(),
        ).joinToString(" ")
        val bytes = body().toByteArray()
        // The length comes from the byte array and is sent up front, so the reply is not chunked.
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @After fun stop() = server.stop(0)

    @Test fun policeLookupReturnsTheStationsNearestFirst() = runBlocking {
        val states = mutableListOf<EmergencyServiceFlowState>()
        val found = mutableListOf<EmergencyServiceLookupResult>()
        val coordinator = EmergencyServiceFlowCoordinator(
            nearbySearchSource = GooglePlacesNearbySearchSource("key", "$base/v1"),
            detailsSource = GooglePlacesDetailsSource("key", "$base/v1"),
            reporter = EmergencyServiceFlowReporter { state ->
                states += state
                // Each reported state is accepted and answered with a snapshot that holds it.
                Result.success(EmergencySnapshot(emergencyServiceFlowState = state))
            },
            resultReporter = object : EmergencyServiceResultReporter {
                override suspend fun reportEmergencyServiceResult(results: List<EmergencyServiceLookupResult>) {
                    found += results
                }
            },
        )

        // Centred at 14.6: near (14.601) is 0.001 degrees north, about 111 m, and far (14.62) is
        // about 2.2 km, so sorting by distance reverses the server's order.
        coordinator.run(IncidentType.POLICE, GeoCoordinates(14.6, 121.0))

        assertEquals(listOf(EmergencyServiceFlowState.InProgress, EmergencyServiceFlowState.Succeeded), states)
        assertEquals(listOf("Station 1", "Station 2"), found.map { it.name })
        assertEquals(listOf("0917 000 0001", "+63 917 000 0002"), found.map { it.phoneNumber })
        // 0.001 degrees of latitude is about 111 m, checked with a 1 m tolerance.
        assertEquals(111.0, found.first().distanceMeters, 1.0)
        // The first request is the nearby-search POST, with a field mask limited to place ids and
        // locations.
        assertTrue(requests.first(), requests.first().startsWith("POST /v1/places:searchNearby places.id,places.location"))
        // For a POLICE incident, the request body asks only for police places.
        assertTrue(requests.first(), "\"includedTypes\":[\"police\"]" in requests.first())
    }

    @Test fun withoutARoutesKeyTheRouteComesFromOsrm() = runBlocking {
        // As the episode builds its route source.
        val source = PacedRouteSource(
            FallbackRouteSource(listOf(GoogleRoutesSource(apiKey = ""), OsrmRouteSource("Peldetia/test", base))),
        )

        // The GoogleRoutesSource has an empty apiKey, and the route is expected to come from the
        // OSRM source next in the list.
        val route = source.route(GeoCoordinates(14.6, 121.0), GeoCoordinates(14.61, 121.0))!!

        // OSRM's 95.4 s duration is expected as 95 whole seconds.
        assertEquals(95L, route.durationSeconds)
        assertEquals(1112.0, route.distanceMeters, 0.0)
        // The two endpoints passed to route come back as the decoded path.
        assertEquals(listOf(GeoCoordinates(14.6, 121.0), GeoCoordinates(14.61, 121.0)), route.path)
        assertEquals("osrm", route.source)
        // The path puts longitude before latitude, as OSRM expects, and the entry ends in a space
        // because the GET body is empty.
        assertEquals(listOf("GET /route/v1/driving/121.0,14.6;121.0,14.61 Peldetia/test "), requests)
    }
}
