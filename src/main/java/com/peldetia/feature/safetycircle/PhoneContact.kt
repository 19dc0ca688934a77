/*
 * One phone contact, whose key is what duplicate and selection checks compare.
 */
package com.peldetia.feature.safetycircle

data class PhoneContact(
    val name: String,
    val number: String,
    val key: String,
    val starred: Boolean = false
)
