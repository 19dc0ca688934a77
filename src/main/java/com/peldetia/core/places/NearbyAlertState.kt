/*
 * The send state of one SMS alert, from handed to the carrier to refused for lack of permission.
 */
package com.peldetia.core.places

enum class NearbyAlertState { Sending, Sent, Failed, NoPermission }
