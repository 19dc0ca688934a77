/*
 * Uncaught exceptions from coroutines that carry this element are logged as a warning under the
 * EmergencyEpisode tag and are not rethrown.
 */
package com.peldetia.app

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs uncaught failures of the episode's emergency work.
 */
class EmergencyWorkExceptionHandler(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * The context is ignored; every failure gets the same message with the exception attached.
     */
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        Log.w("EmergencyEpisode", "Emergency work failed", exception)
    }
}
