/*
 * Declares a suspending call that turns a prompt into generated string content.
 */
package com.peldetia.core.ai

interface GeminiContentGenerator {

    suspend fun generateStructuredContent(prompt: String): String
}
