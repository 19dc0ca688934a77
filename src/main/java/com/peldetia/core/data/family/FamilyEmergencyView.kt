/*
 * What a circle member may see of another member's emergency: the incident, when it started, its
 * status and family-alert status, the shared location and the owner's first name. The emergency
 * is over once its status is anything but ACTIVE.
 */
package com.peldetia.core.data.family

data class FamilyEmergencyView(
    val incidentType: String,
    val triggeredAt: Long?,
    val status: String,
    val alertStatus: String?,
    val location: FamilyEmergencyLocation?,
    val ownerName: String?,
) {
    fun isOver(): Boolean = status != "ACTIVE"
}
