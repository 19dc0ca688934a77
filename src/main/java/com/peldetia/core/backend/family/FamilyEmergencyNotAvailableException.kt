package com.peldetia.core.backend.family

/** Thrown when access to a family emergency view is denied. */
class FamilyEmergencyNotAvailableException(cause: Throwable? = null) :
    Exception("family emergency not available", cause)
