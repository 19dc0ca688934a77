/*
 * Defines three fixed access states whose order follows their declaration.
 */
package com.peldetia.app.navigation

/**
 * Reordering these constants changes their ordinal and compareTo results.
 */
enum class Access { SignedOut, Unverified, Ready }
