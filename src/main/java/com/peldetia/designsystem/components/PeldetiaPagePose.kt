package com.peldetia.designsystem.components

import com.peldetia.designsystem.R

/** Seated page poses of the mascot. Each pose pairs a prepared artwork with its own aspect ratio
 * and the [rig] that anchors the live overlay to that pose's head.
 */
enum class PeldetiaPagePose(
  internal val drawable: Int,
  internal val aspect: Float,
  internal val rig: PeldetiaRig,
) {
  /** Neutral seated pose. */
  Resting(R.drawable.peldetia_sitting, 0.8028701f, PeldetiaRig.sittingLarge),

  /** Wink variant. */
  Winking(R.drawable.peldetia_sitting_wink, 0.89349115f, PeldetiaRig.sittingSmall),

  /** Happy variant. */
  Smiling(R.drawable.peldetia_sitting_happy, 0.9209486f, PeldetiaRig.sittingSmall),
}
