/*
 * Holds one household's entitlement and its state, both kept as plain strings.
 */
package com.peldetia.core.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "subscriptions")
data class SubscriptionEntity(
    @PrimaryKey @ColumnInfo(name = "household_id") val householdId: String,
    val entitlement: String,
    val state: String,
)
