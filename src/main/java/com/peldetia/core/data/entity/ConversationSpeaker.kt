/*
 * Lists the two speaker values that a conversation message can have.
 */
package com.peldetia.core.data.entity

enum class ConversationSpeaker {
    USER,
    PELDETIA,
}
