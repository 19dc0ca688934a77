/*
 * Progress of the lookup of nearby emergency services: Idle until a lookup starts, InProgress
 * while it runs, then Succeeded when services were found, NoResults when none were, or Failed when
 * the lookup itself went wrong.
 */
package com.peldetia.core.emergencyengine

enum class EmergencyServiceFlowState {
    Idle,
    InProgress,
    Succeeded,
    NoResults,
    Failed,
}
