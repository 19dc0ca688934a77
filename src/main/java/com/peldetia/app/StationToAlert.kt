/*
 * Plain value of four strings; as a data class, equality compares all four fields.
 */
package com.peldetia.app

data class StationToAlert(
    val key: String,
    val name: String,
    val kind: String,
    val destination: String,
)
