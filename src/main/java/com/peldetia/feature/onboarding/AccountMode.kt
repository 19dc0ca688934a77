package com.peldetia.feature.onboarding

/** Whether the account step signs up or logs in. */
enum class AccountMode { SIGN_UP, LOG_IN }
