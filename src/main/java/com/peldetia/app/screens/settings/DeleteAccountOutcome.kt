package com.peldetia.app.screens.settings

/** How a "Delete my account" request ended, for the Privacy page to show. */
enum class DeleteAccountOutcome {
    /** The account and everything kept about it are gone; the phone is being cleared. */
    Deleted,

    /** Something failed before the account went; it is still there. */
    Failed,

    /** The sign-in is too old to delete the account; sign in again first. */
    SignInAgain,

    /** An emergency is underway, so nothing was deleted. */
    EmergencyActive,
}
