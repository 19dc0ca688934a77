/*
 * Stores one pose's normalized neck anchor and band limits, with checks on band ordering so a bad
 * rig fails when it is built. The companion holds four preset rigs that all pass those checks.
 */
package com.peldetia.designsystem.components

/**
 * Normalized (0...1) anchor point and vertical bands used to place a character
 * sprite inside its frame.
 *
 * @property neckX normalized x of the neck anchor.
 * @property neckY normalized y of the neck anchor.
 * @property headBottom where the head band ends; must lie above [shouldersBottom].
 * @property shouldersBottom where the shoulder band ends.
 * @property chestTop where the chest band starts; must lie above [pinned].
 * @property pinned lower band limit; at most 1.
 */
public data class PeldetiaRig(
    val neckX: Float,
    val neckY: Float,
    val headBottom: Float,
    val shouldersBottom: Float,
    val chestTop: Float,
    val pinned: Float,
) {
    /**
     * require throws IllegalArgumentException with the message below. Only the band pairs and the
     * upper bound are checked, so bands may overlap: in sittingLarge, chestTop 0.380 lies above
     * shouldersBottom 0.460.
     */
    init {
        require(headBottom < shouldersBottom && chestTop < pinned && pinned <= 1f) {
            "rig bands out of order"
        }
    }

    /**
     * Each preset satisfies the init check; for example homeRest has 0.520 < 0.740, 0.620 < 1 and
     * pinned 1 ≤ 1. Only homeRest and bust reach the upper limit.
     */
    public companion object {
        /** Large seated sprite. */
        val sittingLarge: PeldetiaRig = PeldetiaRig(
            neckX = 0.470f, neckY = 0.330f,
            headBottom = 0.300f, shouldersBottom = 0.460f,
            chestTop = 0.380f, pinned = 0.680f,
        )

        /** Small seated sprite. */
        val sittingSmall: PeldetiaRig = PeldetiaRig(
            neckX = 0.450f, neckY = 0.360f,
            headBottom = 0.330f, shouldersBottom = 0.480f,
            chestTop = 0.400f, pinned = 0.700f,
        )

        /** Home resting pose. */
        val homeRest: PeldetiaRig = PeldetiaRig(
            neckX = 0.520f, neckY = 0.600f,
            headBottom = 0.520f, shouldersBottom = 0.740f,
            chestTop = 0.620f, pinned = 1f,
        )

        /** Bust sprite. */
        val bust: PeldetiaRig = PeldetiaRig(
            neckX = 0.520f, neckY = 0.660f,
            headBottom = 0.600f, shouldersBottom = 0.820f,
            chestTop = 0.700f, pinned = 1f,
        )
    }
}
