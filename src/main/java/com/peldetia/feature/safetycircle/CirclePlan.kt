package com.peldetia.feature.safetycircle

/**
 * Where the account's plan stands: still being checked, active, inactive or
 * unknown.
 */
enum class CirclePlan { Checking, Active, Inactive, Unknown }
