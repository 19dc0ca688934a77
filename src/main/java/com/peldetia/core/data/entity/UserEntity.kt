/*
 * Holds a user id plus profile, emergency profile and permissions as raw JSON text.
 */
package com.peldetia.core.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "profile_json") val profileJson: String,
    @ColumnInfo(name = "emergency_profile_json") val emergencyProfileJson: String,
    @ColumnInfo(name = "permissions_json") val permissionsJson: String,
)
