/*
 * Wraps an EpisodeAlertLog as a plain incident-type callback that records every type change in
 * that log.
 */
package com.peldetia.app

import com.peldetia.core.emergencyengine.IncidentType

internal class KindChangedListener(
    private val log: EpisodeAlertLog,
) : (IncidentType?) -> Unit {
    override fun invoke(type: IncidentType?) {
        log.kindChanged(type)
    }

    // Two listeners are equal when they forward to the same log.
    override fun equals(other: Any?): Boolean =
        other is KindChangedListener && other.log == log

    /**
     * Hashes only the log, matching equals, so equal listeners share a hash code.
     */
    override fun hashCode(): Int = log.hashCode()
}
