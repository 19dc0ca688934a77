/*
 * Progress of the call to 911: Idle until a call is placed, Dialing once the dialer was opened on
 * 911, Failed when it could not be opened.
 */
package com.peldetia.core.emergencyengine

enum class Unified911FlowState {
    Idle,
    Dialing,
    Failed,
}
