/*
 * Declares a file-private enum of two onboarding steps, account then profile.
 */
package com.peldetia.feature.onboarding

private enum class OnboardingStep { ACCOUNT, PROFILE }
