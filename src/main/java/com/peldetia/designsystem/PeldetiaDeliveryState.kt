package com.peldetia.designsystem

/**
 * A text bubble's delivery state.
 */
enum class PeldetiaDeliveryState { PENDING, SENT, CONFIRMED, FAILED }
