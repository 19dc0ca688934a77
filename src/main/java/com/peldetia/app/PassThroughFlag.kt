/*
 * Suspending callable that returns its boolean input unchanged, so true gives true.
 */
package com.peldetia.app

class PassThroughFlag {
    suspend operator fun invoke(value: Boolean): Boolean = value
}
