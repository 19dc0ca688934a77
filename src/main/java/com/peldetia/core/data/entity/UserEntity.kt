/*
 * Holds a user id plus profile, emergency profile and permissions as raw JSON text.
 */
package com.peldetia.core.data.entity

data class UserEntity(
    val id: String,
    val profileJson: String,
    val emergencyProfileJson: String,
    val permissionsJson: String,
)
