/*
 * Reads and writes integer counts by string key; implementations supply the persistence.
 */
package com.peldetia.core.ai

/**
 * Durable storage for on-device reply counts, keyed by name. Abstracted out so logic using it is
 * testable without an Android `Context`.
 */
interface ReplyCountStore {
    fun read(key: String): Int

    fun write(
        key: String,
        count: Int,
    )
}
