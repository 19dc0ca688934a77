/*
 * Suspending callable that returns the opposite of its boolean input, so true gives false.
 */
package com.peldetia.app

class NegateFlag {
    suspend operator fun invoke(value: Boolean): Boolean = !value
}
